/*
 * Holds the state of a pinpoint-dominant screen: the picked bitmap, the selected fandeck id and a
 * shared list of colors. It tells observers what changed by passing an integer code: LOAD_IMAGE,
 * LOAD_PHOTO_IF_AVAILABLE or FANDECK_SELECTED. loadPhotoIfAvailable starts LoadPhoto, which
 * restores the saved fandeck id and image URI from UserSharedPreferences. importImage decodes a
 * picture and saves its URI, and fandeckSelected saves the id and starts loadFandeckColors to
 * refill colors. The colors list is the lock that both the loaders here and the observer's matcher
 * take.
 */
package com.evvotec.android.screens.pinpoint_dominant.observer;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.database.common.Utils;
import com.evvotec.android.localStorage.UserSharedPreferences;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.screens.pinpoint_dominant.PinPointDominantFragment;
import com.evvotec.android.utils.ImageLoader;
import com.evvotec.android.utils.LoggingFunctions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Observable;

public class PinpointDominantObservable extends Observable {

    /**
     * Static, so every instance shares one context; each constructor call overwrites it, since
     * this.context assigns the static field.
     */
    private static Context context;
    /**
     * Marks "no fandeck"; loadFandeckColors treats this value as a request for all colors.
     */
    private final int NO_FANDECK_SELECTED = -1;
    /**
     * Package-private so PinpointDominantObserver can read it and lock on it; it is filled only
     * while its own monitor is held.
     */
    ArrayList<ColorPicker> colors = new ArrayList<>();
    private int selectedFandeckId = NO_FANDECK_SELECTED;
    private PinPointDominantFragment mFragment;
    private Bitmap selectedPicture;
    /**
     * Read by loadFandeckColors.onPostExecute to decide whether FANDECK_SELECTED is sent.
     */
    private boolean mNeedToNotifyFandeckUpdate = false;

    public PinpointDominantObservable(Context context, PinPointDominantFragment fragment) {
        this.context = context;
        this.mFragment = fragment;
    }

    public int getSelectedFandeckId() {
        return selectedFandeckId;
    }

    Bitmap getSelectedPicture() {
        return selectedPicture;
    }

    public void loadPhotoIfAvailable() {
        new LoadPhoto().execute();
    }

    /**
     * The context parameter shadows the static field, so decoding, preferences and the toast all
     * use the caller's context.
     */
    public void importImage(Context context, Uri selectedImageUri) {

        if (selectedImageUri == null) {
            return;
        }

        // The fragment's activity is needed to post to the UI thread, and its image view sizes the
        // sampled decode.
        if (mFragment != null && mFragment.getActivity() != null && context != null) {
            LoggingFunctions.syso("path : " + selectedImageUri);
            try {
                selectedPicture = ImageLoader.decodeSampledBitmapFromResource(context, selectedImageUri,
                        mFragment.ivSelectedPhoto.getWidth(), mFragment.ivSelectedPhoto.getHeight());

                // The URI is stored only after decoding succeeds, so LoadPhoto only reopens an
                // image that decoded once.
                UserSharedPreferences.getInstance(context).putString(UserSharedPreferences.KEY_PINPOINT_DOMINANT_IMAGE_URI,
                        selectedImageUri.toString());

                // Observers are notified on the UI thread so they can touch views.
                mFragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setChanged();
                        notifyObservers(PinpointDominantObserver.LOAD_IMAGE);
                    }
                });
            } catch (OutOfMemoryError e) {
                // The exception is thrown before the assignment, so selectedPicture keeps its
                // previous value; only a toast reports the failure.
                FirebaseCrashlytics.getInstance().recordException(e);
                mFragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Out Of Memory", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (IOException ie) {
                // No notification is sent, so observers keep showing the previous picture.
                FirebaseCrashlytics.getInstance().recordException(ie);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * The bitmap is supplied directly and no URI is saved, so the preference keeps whatever URI
     * was stored before.
     */
    public void importImage(Bitmap bitmap) {
        selectedPicture = bitmap;

        // Expects mFragment to be attached to an activity.
        mFragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setChanged();
                notifyObservers(PinpointDominantObserver.LOAD_IMAGE);
            }
        });
    }

    public void callToSelectFandeck() {

    }

    /**
     * Saves -1 and reloads all colors without sending FANDECK_SELECTED.
     */
    public void removeSelectedFandeck() {
        fandeckSelected(NO_FANDECK_SELECTED, false);
    }

    public void fandeckSelected(int fandeckId, boolean needToNotify) {
        selectedFandeckId = fandeckId;
        mNeedToNotifyFandeckUpdate = needToNotify;

        Log.i("SpaApp", "fandeckSelected " + selectedFandeckId + " " + (context == null) + " " + (context == null));
        UserSharedPreferences.getInstance(context).putInt(UserSharedPreferences.KEY_PINPOINT_DOMINANT_FANDECK_ID, fandeckId);

        // The id travels as a task parameter, so the task uses the value from this call.
        new loadFandeckColors().execute(selectedFandeckId);
    }

    public class loadFandeckColors extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            // Shadows the outer field with the value passed at execute time.
            int selectedFandeckId = params[0];
            if (selectedFandeckId != -1) {
                LoggingFunctions.syso("Fandeck selected : " + selectedFandeckId);
                getFandeckColors(selectedFandeckId);
            } else {
                LoggingFunctions.syso("All fandeck selected");
                // This branch adds to colors under the same lock that getFandeckColors takes.
                synchronized (colors) {
                    Utils.getAllColors(context, colors);
                }
            }
            return null;
        }

        void getFandeckColors(int fandeckId) {
            synchronized (colors) {
                Utils.loadFandeckColors(fandeckId, mFragment, colors);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // setChanged stays set until the next notifyObservers, even when no notification is
            // sent here.
            setChanged();
            if (mNeedToNotifyFandeckUpdate) {
                LoggingFunctions.printLogE("WL", "Fandeck selection method will be called");
                notifyObservers(PinpointDominantObserver.FANDECK_SELECTED);
            }
        }
    }

    /**
     * Returns true when the screen should still try to show a picture itself, false when
     * importImage has already sent LOAD_IMAGE.
     */
    class LoadPhoto extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // A picture already in memory: true makes onPostExecute send LOAD_PHOTO_IF_AVAILABLE,
            // and the observer hands this bitmap to the listener.
            if (selectedPicture != null) {
                return true;
            }

            int fandeckId = UserSharedPreferences
                    .getInstance(context)
                    .getInt(UserSharedPreferences.KEY_PINPOINT_DOMINANT_FANDECK_ID, -1);

            // Restores the saved fandeck, default -1 meaning all colors, without a
            // FANDECK_SELECTED notification.
            fandeckSelected(fandeckId, false);

            String imageUri = UserSharedPreferences.getInstance(context)
                    .getString(UserSharedPreferences.KEY_PINPOINT_DOMINANT_IMAGE_URI);

            if (imageUri != null && imageUri.length() != 0) {
                // Decodes on this background thread; importImage posts LOAD_IMAGE itself, so false
                // prevents a second notification.
                importImage(context, Uri.parse(imageUri));
                return false;
            }
            // No picture and no saved URI: the observer's loadImage ignores the null bitmap, so
            // the listener is not called.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isPicturePickRequired) {
            super.onPostExecute(isPicturePickRequired);
            if (isPicturePickRequired) {
                setChanged();
                notifyObservers(PinpointDominantObserver.LOAD_PHOTO_IF_AVAILABLE);
            }
        }
    }
}
