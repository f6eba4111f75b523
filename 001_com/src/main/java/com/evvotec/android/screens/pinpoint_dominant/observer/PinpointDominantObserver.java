/*
 * Reacts to the integer codes sent by PinpointDominantObservable. LOAD_IMAGE and
 * LOAD_PHOTO_IF_AVAILABLE both pass the observable's current bitmap to the listener.
 * FANDECK_SELECTED reruns FindNearestColor with the last source colors against the observable's
 * refreshed color list. sourceColors is set only inside FindNearestColor, so FANDECK_SELECTED does
 * nothing until a match has run with non-empty input.
 */
package com.evvotec.android.screens.pinpoint_dominant.observer;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.evvotec.android.database.common.Utils;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.utils.LoggingFunctions;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class PinpointDominantObserver implements Observer {

    /**
     * The codes arrive as the arg of update.
     */
    static final int LOAD_IMAGE = 1;
    static final int LOAD_PHOTO_IF_AVAILABLE = 2;
    static final int FANDECK_SELECTED = 3;

    private PinpointDominantListener mPinpointDominantListener;
    /**
     * The inputs of the last FindNearestColor run, kept so a fandeck change can repeat the match.
     */
    private Integer[] sourceColors;
    /**
     * Null until the first update; FindNearestColor returns null while it is unset.
     */
    private PinpointDominantObservable mObservable;

    public PinpointDominantObserver(PinpointDominantListener pinpointDominantListener) {
        mPinpointDominantListener = pinpointDominantListener;
    }

    @Override
    public void update(Observable observable, Object arg) {
        // Unboxing requires arg to be a non-null Integer; null throws NullPointerException and any
        // other type throws ClassCastException.
        int position = (int) arg;
        mObservable = (PinpointDominantObservable) observable;

        if (position == LOAD_IMAGE) {
            loadImage(mObservable.getSelectedPicture());
        } else if (position == LOAD_PHOTO_IF_AVAILABLE) {
            loadPhotoIfAvailable(mObservable.getSelectedPicture());
        } else if (position == FANDECK_SELECTED) {
            // With null or empty source colors there is nothing to match, so the fandeck change is
            // ignored.
            if (sourceColors != null && sourceColors.length > 0) {
                LoggingFunctions.printLogE("WL", "Fandeck is selcted");
                new FindNearestColor().execute(sourceColors);
            }
        }
    }

    private void loadPhotoIfAvailable(Bitmap selectedPicture) {
        loadImage(selectedPicture);
    }

    private void loadImage(Bitmap selectedPicture) {
        // A null bitmap or listener skips the callback silently.
        if (mPinpointDominantListener != null && selectedPicture != null) {
            mPinpointDominantListener.onPictureLoadingCompleted(selectedPicture);
        }
    }

    public interface PinpointDominantListener {
        void onPictureLoadingCompleted(Bitmap selectedBitmap);

        void onFindMatchedColors(ArrayList<ColorPicker> colorPickers);
    }

    public class FindNearestColor extends AsyncTask<Integer, Void, ArrayList<ColorPicker>> {

        @Override
        protected ArrayList<ColorPicker> doInBackground(Integer... integers) {

            // Stored before matching, so a later FANDECK_SELECTED repeats with these same colors.
            sourceColors = integers;

            if (mObservable != null && sourceColors != null) {
                ArrayList<ColorPicker> outputColors = new ArrayList<>();

                // Same lock as the observable's loaders, so matching never reads the list while it
                // is being refilled.
                synchronized (mObservable.colors) {
                    Utils.findMatchedColors(integers, mObservable.colors, outputColors);
                }
                return outputColors;
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<ColorPicker> colorPickers) {
            super.onPostExecute(colorPickers);
            // Runs on the UI thread; the list is null when no observable was set, so the listener
            // must accept null.
            mPinpointDominantListener.onFindMatchedColors(colorPickers);
        }

        /**
         * Unpacks a packed 0xRRGGBB int, dropping alpha. squareDistanceTo returns the squared
         * Euclidean distance: for 0xFF8040 against 0xFF0000, the channels are 255,128,64 against
         * 255,0,0, giving 0 + 16384 + 4096 = 20480.
         */
        class RGB {
            private int r;
            private int g;
            private int b;

            public RGB(int RGB) {
                r = (RGB & 0x00FF0000) >> 16;
                g = (RGB & 0x0000FF00) >> 8;
                b = (RGB & 0x000000FF);
            }

            public int squareDistanceTo(int RGB) {
                int otherR = (RGB & 0x00FF0000) >> 16;
                int otherG = (RGB & 0x0000FF00) >> 8;
                int otherB = (RGB & 0x000000FF);

                int distSquare = ((otherR - r) * (otherR - r)) +
                        ((otherG - g) * (otherG - g)) +
                        ((otherB - b) * (otherB - b));
                return distSquare;
            }
        }
    }
}
