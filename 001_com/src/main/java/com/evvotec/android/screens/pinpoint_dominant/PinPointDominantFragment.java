/*
 * Lets the user load a photo and shows either its quantized main colors as a stripe (dominant
 * mode) or the color under a movable picker (pinpoint mode), each matched against fandeck colors.
 * A photo comes in through the TakePhotoDialogFragment listener methods and goes to the
 * observable's importImage. It then comes back in onPictureLoadingCompleted, which starts
 * FindDominantColors. That task stores the quantized colors in findDominantColorsResult and hands
 * them to the observer's FindNearestColor task, whose matches arrive in onFindMatchedColors. The
 * static mCurrentMode and findDominantColorsResult are shared by all these steps. create must run
 * before the view is built, because the static context it sets is used from onCreateView on.
 */
package com.evvotec.android.screens.pinpoint_dominant;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.evvotec.android.R;
import com.evvotec.android.customviews.CustomProgressbar;
import com.evvotec.android.customviews.color.MyOwnColorView;
import com.evvotec.android.customviews.color.OnColorChangeListener;
import com.evvotec.android.customviews.color.SelectedColorView;
import com.evvotec.android.customviews.colorpicker.ColorPickController;
import com.evvotec.android.customviews.colorpicker.ColorPickListener;
import com.evvotec.android.customviews.colorpicker.ImageColorPickSource;
import com.evvotec.android.database.client.FandeckProvider;
import com.evvotec.android.dialogs.SelectAnotherFandeckFragment;
import com.evvotec.android.dialogs.TakePhotoDialogFragment;
import com.evvotec.android.localStorage.UserSharedPreferences;
import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.screens.pinpoint_dominant.observer.PinpointDominantObservable;
import com.evvotec.android.screens.pinpoint_dominant.observer.PinpointDominantObserver;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.utils.Quantize;

import java.util.ArrayList;

public class PinPointDominantFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, TakePhotoDialogFragment.Listener, PinpointDominantObserver.PinpointDominantListener, ColorPickListener {
    /**
     * Arguments for updateMode; any value other than PINPOINT_INDEX selects dominant mode.
     */
    public static final int DOMINANT_INDEX = 1;
    public static final int PINPOINT_INDEX = 2;
    /**
     * Static, so it is shared by every instance of the fragment. onFindMatchedColors reads it to
     * decide whether a match result fills the stripe or the single selected color view.
     */
    public static PinPointMode mCurrentMode = PinPointMode.DOMINANT;
    // Columns of the fandeck table requested by the loader
    final String[] PROJECTION = new String[]{
            "_id",
            "name",
            "desc",
            "sort_order"
    };
    public TakePhotoDialogFragment takePhotoDialogFragment;
    public ImageView ivSelectedPhoto;
    /**
     * Stays null until the first quantization finishes; updateMode re-runs matching only once it
     * is set.
     */
    Integer[] findDominantColorsResult;
    private MyOwnColorView dominantColorViews;
    private RadioButton dominantButton;
    private SelectedColorView selectedColorView;
    private View noContentLayout;
    private PinpointDominantObservable mPinpointDominantObservable;
    private PinpointDominantObserver mPinpointDominantObserver;
    private RelativeLayout mSelectFandeckPanel;
    private TextView selectedFandeckName;
    /**
     * Stays 0 until the fandeck loader delivers its count; the fandeck panel is shown only when
     * this is above 1.
     */
    private int nrOfFandecks = 0;
    private ColorPickController colorPickController;
    /**
     * Set by create and used for the provider query, dialogs, progress bar, preferences and the
     * casts to Activity and BaseActivity.
     */
    private static Context context;
    private Handler handler = new Handler();

    /**
     * Posted by resumeColorPicker 100 ms after the photo dialog is dismissed, so the picker
     * resumes after the dialog has gone.
     */
    private Runnable resumeColorPickDelayed = new Runnable() {
        @Override
        public void run() {
            resumeColorPick();
        }
    };


    public static PinPointDominantFragment create(Context mContext) {
        context = mContext;
        return new PinPointDominantFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The observable gets the context and this fragment, and the observer is registered on it
        // before the view exists, so results from later imports reach this fragment's listener
        // methods.
        mPinpointDominantObservable = new PinpointDominantObservable(context, this);
        mPinpointDominantObserver = new PinpointDominantObserver(this);
        mPinpointDominantObservable.addObserver(mPinpointDominantObserver);

        // With a null parent, the inflated root's layout parameters from XML are not applied by
        // the inflater.
        return inflater.inflate(R.layout.frag_pinpoint, null);
    }

    @Override
    public void onViewCreated(@NonNull View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        dominantButton = v.findViewById(R.id.dominant_tab);
        RadioButton pinPointButton = v.findViewById(R.id.pinpoint_tab);

        dominantButton.setOnClickListener(this);
        pinPointButton.setOnClickListener(this);
        ivSelectedPhoto = v.findViewById(R.id.selected_photo);
        dominantColorViews = v.findViewById(R.id.multicolor_stripe_view);

        noContentLayout = v.findViewById(R.id.pinpoint_bottom_no_content_ll);
        selectedColorView = v.findViewById(R.id.selected_color_view);
        colorPickController = v.findViewById(R.id.pinpoint_bottom_color_picker);
        selectedFandeckName = v.findViewById(R.id.toolbarTitle);

        colorPickController.setListener(this);

        mSelectFandeckPanel = v.findViewById(R.id.select_fandeck_panel);
        mSelectFandeckPanel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SelectAnotherFandeckFragment
                        .create((Activity) context, mPinpointDominantObservable.getSelectedFandeckId(), true, false)
                        .show(getFragmentManager(), SelectAnotherFandeckFragment.TAG);

            }
        });
        noContentLayout.setOnClickListener(this);
        dominantColorViews.setOnColorChangeListener(new OnColorChangeListener() {

            @Override
            public void onColorChange(int selectedColor, int pos) {
                // Only a tap in plain DOMINANT mode starts a lookup. Switching to
                // DOMINANT_NEAREST_COLOR makes onFindMatchedColors show the single match and then
                // restore DOMINANT, so further taps are ignored while a lookup is pending.
                if (mCurrentMode == PinPointMode.DOMINANT) {
                    mCurrentMode = PinPointMode.DOMINANT_NEAREST_COLOR;
                    mPinpointDominantObserver.new FindNearestColor().execute(selectedColor);
                }
            }
        });
        // On first creation nrOfFandecks is still 0, so the fandeck panel starts hidden until
        // onPictureLoadingCompleted checks it again.
        updateMode(DOMINANT_INDEX);
        showSelectFandeckPanel();

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        LoaderManager.getInstance(this).initLoader(R.id.fandeck_loader, null, this);

        // tapping the selected color in dominant mode switches back to the dominant stripe
        selectedColorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentMode.equals(PinPointMode.DOMINANT)) updateMode(DOMINANT_INDEX);
            }
        });
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // this is called when the LoaderManager wants a new loader, this is what we should do:
        return new CursorLoader(context, FandeckProvider.allFandecksUri(), PROJECTION,
                null, null, null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        if (data == null) {
            return;
        }
        try {
            // Only the row count is kept and the cursor is closed at once, which leaves nothing
            // for onLoaderReset to release. Panel visibility is not changed here; the count is
            // used the next time showSelectFandeckPanel runs.
            nrOfFandecks = data.getCount();
        } finally {
            data.close(); // Every time you use a Cursor you have to release it.
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

    }

    @Override
    public void onClick(View v) {
        // Three views share this listener and are told apart by id: the two tabs, and the
        // no-content area, which opens the photo source dialog.
        if (v.getId() == R.id.pinpoint_tab) {
            updateMode(PINPOINT_INDEX);
        } else if (v.getId() == R.id.dominant_tab) {
            updateMode(DOMINANT_INDEX);
        } else if (v.getId() == R.id.pinpoint_bottom_no_content_ll) {
            selectPictureFrom();
        }
    }

    /**
     * Switches the visible result view and turns the picker on or off. Any index other than
     * PINPOINT_INDEX falls into dominant mode.
     */
    private void updateMode(int index) {
        if (index == PINPOINT_INDEX) {
            mCurrentMode = PinPointMode.PINPOINT;
            dominantColorViews.setVisibility(View.GONE);
            selectedColorView.setVisibility(View.VISIBLE);
            showColorPicker(true);
        } else {
            mCurrentMode = PinPointMode.DOMINANT;
            dominantColorViews.setVisibility(View.VISIBLE);
            selectedColorView.setVisibility(View.GONE);
            showColorPicker(false);
        }
        // Once a photo is quantized, the tab shown matches again with the fandeck chosen on the
        // other tab meanwhile.
        if (findDominantColorsResult != null) {
            // Pinpoint mode matches the single color under the picker. Dominant mode matches the
            // whole quantized array again, so switching tabs reflects a fandeck chosen meanwhile.
            mPinpointDominantObserver.new FindNearestColor().execute(mCurrentMode == PinPointMode.PINPOINT
                    ? new Integer[]{colorPickController.getPickerColor()} : findDominantColorsResult);
        }
    }

    public void selectPictureFrom() {
        // The dialog gets the image view's current size, which is 0 by 0 if it is called before
        // layout. When the dialog is dismissed, the picker is resumed, but only in pinpoint mode.
        takePhotoDialogFragment = TakePhotoDialogFragment.create(this, context,
                ivSelectedPhoto.getHeight(),
                ivSelectedPhoto.getWidth(),
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        resumeColorPicker();
                    }
                });

        ((BaseActivity) context).showFullScreenDialog(takePhotoDialogFragment);
    }

    public void showSelectFandeckPanel() {
        // With one fandeck, 1 > 1 is false and the panel hides; with three, it shows.
        showSelectFandeckPanel(nrOfFandecks > 1);
    }

    public void showSelectFandeckPanel(boolean show) {
        mSelectFandeckPanel.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void fandeckSelected(int id, String fandeckName) {
        // The observable records the new fandeck, and matching runs again for the current mode. In
        // DOMINANT_NEAREST_COLOR neither branch below runs.
        mPinpointDominantObservable.fandeckSelected(id, true);
        this.selectedFandeckName.setText(fandeckName);

        if (mCurrentMode == PinPointMode.DOMINANT) {
            mPinpointDominantObserver.new FindNearestColor().execute(findDominantColorsResult);
        }

        if (mCurrentMode == PinPointMode.PINPOINT) {
            // The picker color is refreshed before it is read, so the match uses the color now
            // under the pointer.
            colorPickController.refreshPickerColor();
            mPinpointDominantObserver.new FindNearestColor().execute(colorPickController.getPickerColor());
        }
    }

    @Override
    public void onPhotoAvailable(Uri photoUri) {
        // performClick goes through onClick into updateMode(DOMINANT_INDEX), so each new photo
        // opens on the dominant tab. The fandeck selection is removed and the title reset before
        // the import starts.
        dominantButton.performClick();
        mPinpointDominantObservable.removeSelectedFandeck();
        selectedFandeckName.setText(getResources().getString(R.string.select_another_fandeck_option_select_all_fandeck));
        mPinpointDominantObservable.importImage(context, photoUri);
    }

    @Override
    public void onPhotoAvailable(Bitmap photo) {
        // Same sequence as the Uri overload, but the bitmap is handed to the observable directly.
        dominantButton.performClick();
        mPinpointDominantObservable.removeSelectedFandeck();
        selectedFandeckName.setText(getResources().getString(R.string.select_another_fandeck_option_select_all_fandeck));
        mPinpointDominantObservable.importImage(photo);
    }

    @Override
    public void resultCanceled() {
        // Matters only in pinpoint mode: a disabled picker is fully re-enabled, and an enabled one
        // is resumed after the delay.
        if (mCurrentMode == PinPointMode.PINPOINT) {
            if (!colorPickController.isPickedEnabled()) showColorPicker(true);
            else resumeColorPicker();
        }
    }

    private void resumeColorPicker() {
        // Uses the shared handler, so a repeated post before the first one runs resumes the picker
        // twice.
        if (mCurrentMode == PinPointMode.PINPOINT)
            handler.postDelayed(resumeColorPickDelayed, 100);
    }

    @Override
    public void onPictureLoadingCompleted(Bitmap loadedImage) {
        // A null bitmap shows the no-content area, which can be tapped to pick another photo, and
        // hides the image. The progress bar is hidden in both cases.
        boolean isNoContent = loadedImage == null;
        noContentLayout.setVisibility(isNoContent ? View.VISIBLE : View.GONE);
        ivSelectedPhoto.setVisibility(isNoContent ? View.GONE : View.VISIBLE);
        CustomProgressbar.hideProgressBar();
        if (isNoContent)
            return;
        ivSelectedPhoto.setImageBitmap(loadedImage);
        // The bitmap is saved, then quantized in the background, and also used as the picker's
        // source, so both modes work on the same image.
        CommonUtils.saveSelectedPhoto(context, new BitmapDrawable(getResources(), loadedImage));
        new FindDominantColors().execute(loadedImage);
        colorPickController.setSource(new ImageColorPickSource(ivSelectedPhoto, loadedImage));
        getView().findViewById(R.id.take_photo_mode).setVisibility(View.VISIBLE);
        showSelectFandeckPanel();
    }

    @Override
    public void onFindMatchedColors(ArrayList<ColorPicker> matchedColors) {
        // An empty list, or one whose first entry is null, leaves the current views unchanged.
        if (matchedColors == null || matchedColors.size() <= 0 || matchedColors.get(0) == null)
            return;
        if (mCurrentMode == PinPointMode.DOMINANT) {
            dominantColorViews.setVisibility(View.VISIBLE);
            selectedColorView.setVisibility(View.GONE);
            dominantColorViews.setStripeColors(matchedColors);
        } else if (mCurrentMode == PinPointMode.PINPOINT) {
            dominantColorViews.setVisibility(View.GONE);
            selectedColorView.setVisibility(View.VISIBLE);
            ColorPicker color = matchedColors.get(0);
            selectedColorView.setColor(color);
            CommonUtils.saveActiveColor(context, color);
        } else if (mCurrentMode == PinPointMode.DOMINANT_NEAREST_COLOR) {
            ColorPicker color = matchedColors.get(0);
            dominantColorViews.setVisibility(View.GONE);
            selectedColorView.setVisibility(View.VISIBLE);
            selectedColorView.setColor(color);
            CommonUtils.saveActiveColor(context, color);
            mCurrentMode = PinPointMode.DOMINANT;
        }
    }

    /**
     * Double taps on the picker are ignored.
     */
    @Override
    public void onColorDoubleTap(int color) {
    }

    @Override
    public void onPickerColorStopped(int color) {
        // Matching runs only when the picker stops, not on every move, and only in pinpoint mode.
        if (mCurrentMode == PinPointMode.PINPOINT)
            mPinpointDominantObserver.new FindNearestColor().execute(color);
    }

    @Override
    public void onColorPickerPositionChanged(int x, int y, int color) {
        // Only the pointer position is stored, under two separate keys; the color argument is not
        // used here.
        UserSharedPreferences
                .getInstance(context)
                .putInt(UserSharedPreferences.KEY_PINPOINT_POINTER_X, x);

        UserSharedPreferences
                .getInstance(context)
                .putInt(UserSharedPreferences.KEY_PINPOINT_POINTER_Y, y);
    }

    private void showColorPicker(boolean isVisible) {
        // Turning the picker on enables, resumes and refreshes it in that order. Turning it off
        // disables it and calls destroy.
        if (isVisible) {
            colorPickController.setPickerEnabled(true);
            colorPickController.resumePicker();
            colorPickController.refreshPickerColor();
        } else {
            colorPickController.setPickerEnabled(false);
            colorPickController.destroy();
        }
    }

    public void pauseColorPick() {
        // Unlike resumeColorPick, this does not check the mode.
        colorPickController.destroy();
    }

    public void resumeColorPick() {
        // Resuming only in pinpoint mode keeps the picker inactive while the stripe is shown.
        if (mCurrentMode == PinPointMode.PINPOINT)
            colorPickController.resumePicker();
    }

    public ColorPickController getColorPickController() {
        return colorPickController;
    }

    /**
     * Loads an image from the string passed as its first parameter through Universal Image Loader
     * with in-sample scaling, fills a pixel array, frees the bitmap and quantizes the array with 4
     * as the second argument.
     */
    class FindDominantColorsAsInImager extends AsyncTask<String, Void, Integer[]> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CustomProgressbar.showProgressBar(context, false);
        }

        @Override
        protected Integer[] doInBackground(String... params) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .build();

            ImageLoader imageLoader = ImageLoader.getInstance();
            Bitmap bitmap = imageLoader.loadImageSync(params[0], options);

            long t = System.currentTimeMillis();
            int[][] pixelMap;
            Integer[] quantizeImageResult;
            try {
                // The array is half the bitmap size in each direction; an 800x600 bitmap gives 300
                // rows of 400. A failed allocation is recorded to Crashlytics and returns null,
                // which onPostExecute then stores.
                pixelMap = new int[bitmap.getHeight() / 2][bitmap.getWidth() / 2];
            } catch (OutOfMemoryError e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                CommonUtils.showOutOfMemoryToast(context);
                return null;
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return null;
            }

            // Steps of 2 over the half-size array: for 800x600 it reads rows 0, 2 to 298 and
            // columns 0, 2 to 398 of the bitmap.
            for (int i = 0; i < pixelMap.length; i = i + 2) {
                for (int j = 0; j < pixelMap[i].length; j = j + 2) {
                    pixelMap[i][j] = bitmap.getPixel(j, i);

                }
            }
            t = System.currentTimeMillis();
            // The bitmap is not used after sampling, so its pixel memory is released before the
            // quantization allocates more.
            bitmap.recycle();
            System.gc();

            int[] result = Quantize.quantizeImage(pixelMap, 4);

            // Boxed into Integer[] because FindNearestColor's execute takes Integer arguments.
            quantizeImageResult = new Integer[result.length];

            for (int i = 0; i < result.length; i++)
                quantizeImageResult[i] = result[i];

            return quantizeImageResult;
        }

        @Override
        protected void onPostExecute(Integer[] findDominantColorsResult) {
            super.onPostExecute(findDominantColorsResult);

            CustomProgressbar.hideProgressBar();
            PinPointDominantFragment.this.findDominantColorsResult = findDominantColorsResult;
            mPinpointDominantObserver.new FindNearestColor().execute(PinPointDominantFragment.this.findDominantColorsResult);
        }

    }

    /**
     * Quantizes the full-resolution bitmap from onPictureLoadingCompleted. The bitmap is not
     * recycled here because the image view and the picker source still use it.
     */
    class FindDominantColors extends AsyncTask<Bitmap, Void, Integer[]> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CustomProgressbar.showProgressBar(context, false);
        }

        @Override
        protected Integer[] doInBackground(Bitmap... params) {
            Bitmap bitmap = params[0];
            long t = System.currentTimeMillis();
            int[][] pixelMap;
            Integer[] quantizeImageResult;
            try {
                // Indexed [row][column], so getPixel below takes x = j and y = i. A 1200x900
                // bitmap gives 900 rows of 1200 ints, 1,080,000 in all.
                pixelMap = new int[bitmap.getHeight()][bitmap.getWidth()];
            } catch (OutOfMemoryError e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                CommonUtils.showOutOfMemoryToast(context);
                return null;
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return null;
            }

            for (int i = 0; i < pixelMap.length; i++) {
                for (int j = 0; j < pixelMap[i].length; j++) {
                    pixelMap[i][j] = bitmap.getPixel(j, i);
                }
            }

            t = System.currentTimeMillis();
            int[] result = Quantize.quantizeImage(pixelMap, 4);

            quantizeImageResult = new Integer[result.length];

            for (int i = 0; i < result.length; i++)
                quantizeImageResult[i] = result[i];

            return quantizeImageResult;
        }

        @Override
        protected void onPostExecute(Integer[] findDominantColorsResult) {
            super.onPostExecute(findDominantColorsResult);

            CustomProgressbar.hideProgressBar();
            // The result is stored even when it is null and passed on for matching. In the
            // meantime, updateMode and fandeckSelected use whatever array was stored before.
            PinPointDominantFragment.this.findDominantColorsResult = findDominantColorsResult;
            mPinpointDominantObserver.new FindNearestColor().execute(PinPointDominantFragment.this.findDominantColorsResult);
        }

    }

    /**
     * DOMINANT_NEAREST_COLOR is only entered from a stripe tap and is left again in
     * onFindMatchedColors.
     */
    public enum PinPointMode {
        DOMINANT, PINPOINT, DOMINANT_NEAREST_COLOR
    }

}
