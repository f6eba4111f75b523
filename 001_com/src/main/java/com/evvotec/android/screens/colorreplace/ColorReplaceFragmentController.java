/*
 * Lets the user pick a photo, then either flood-fill a tapped region with a chosen color or drag
 * to restore original pixels, with undo and share. The picked file is copied into private storage
 * and loaded off the main thread by SetImageForReplacement. The shared ColorReplacementDetails
 * holds two bitmaps: originalBitmap, which erasing reads from, and currentBitmap, which is edited
 * and shown. Taps on the picture go to ReplaceColor; in erase mode, strokes are collected by
 * EraseImage and applied by EraseComputation, which saves each result to a new file and pushes the
 * prior path onto details.history. UndoProcess pops that history, and back and menu ask for
 * confirmation while it holds more than one entry.
 */
package com.evvotec.android.screens.colorreplace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.core.content.res.ResourcesCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.dialogs.TakePhotoDialogFragment;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.customviews.CustomButton;
import com.evvotec.android.customviews.CustomProgressbar;
import com.evvotec.android.customviews.colorreplace.ColorReplacementDetails;
import com.evvotec.android.customviews.colorreplace.FloodFillColorReplace;
import com.evvotec.android.localStorage.UserSharedPreferences;
import com.evvotec.android.screens.activities.SearchByColorActivity;
import com.evvotec.android.screens.activities.ShareDialogActivity;
import com.evvotec.android.screens.common.BaseController;
import com.evvotec.android.screens.common.BaseFragment;
import com.evvotec.android.screens.common.bean.Message;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.utils.AppConstant;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.utils.LoggingFunctions;
import com.evvotec.android.utils.PhotoPickerHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Registered as both click and touch listener: the picture and the menu button use touch so that
 * strokes and vetoed taps can be handled, and the other views use onClick.
 */
public class ColorReplaceFragmentController extends BaseController implements OnTouchListener {

    ColorReplaceFragment mColorReplaceFragment;

    ImageView ivSelectedPicture, ivUndo;
    View selectedColorView;
    public CustomButton btnInfo, btnShare, btnEdit, btnSelectPicture, btnMenu, btnBack;
    View contentLayout, noContentLayout;
    public final int REQUEST_CODE_COLOR_CHANGED = 100;

    PopupWindow eraseCursor;
    int eraseCursorWidth, eraseCursorHeight;

    /**
     * True for flood-fill replacement on tap, false for erase strokes; btnEdit toggles it.
     */
    boolean isReplaceEnabled = true;
    /**
     * Replaced with a fresh instance on every erase ACTION_DOWN, so each stroke carries only its
     * own points and a scale taken from the bitmap at that moment.
     */
    EraseImage erase = new EraseImage();
    /**
     * Shared screen state: paths, both bitmaps, colors, touch point and undo history. The
     * background tasks and the UI callbacks read and write this one object.
     */
    ColorReplacementDetails details = new ColorReplacementDetails();

    PhotoPickerHelper mPhotoPickerHelper;

    ColorPicker selectedColor;

    public Context context;
    /**
     * Device width and height, used as decode bounds when images are loaded from file.
     */
    int[] size;

    /**
     * Every statement after super reads mColorReplaceFragment, so it must already hold the
     * fragment; beforeInitialize is the only method here that assigns it. A color passed in the
     * launching intent under color_details wins over the app's active color.
     */
    public ColorReplaceFragmentController(BaseFragment fragment) {
        super(fragment);
        mPhotoPickerHelper = new PhotoPickerHelper(mColorReplaceFragment.getActivity(), UserSharedPreferences.KEY_COLOR_REPLACE_CAMERA_IMAGE_URI);

        if (mColorReplaceFragment.getActivity().getIntent().getExtras() != null &&
                mColorReplaceFragment.getActivity().getIntent().getExtras().getSerializable("color_details") != null) {
            selectedColor = (ColorPicker) mColorReplaceFragment.getActivity().getIntent().getExtras().getSerializable("color_details");
        } else {
            selectedColor = CommonUtils.getActiveColor(mColorReplaceFragment.getActivity());
        }

        if (selectedColor != null) {
            setSelectedColor(selectedColor);
        }

        context = fragment.getContext();

        // Reopens the last picked image if its path was stored earlier.
        loadImageIfAvailable();

        this.size = CommonUtils.getDeviceWidthHeight(mColorReplaceFragment.getActivity());
    }

    @Override
    public void beforeInitialize(BaseFragment fragment) {
        // Narrows the generic fragment to the screen's own type so the controller can call its
        // screen-specific methods.
        mColorReplaceFragment = (ColorReplaceFragment) fragment;
    }

    @Override
    public void initViews(BaseFragment fragment) {
        selectedColorView = fragment.mRoot.findViewById(R.id.frag_color_replace_top);
        contentLayout = fragment.mRoot.findViewById(R.id.color_replace_bottom_content_ll);
        noContentLayout = fragment.mRoot.findViewById(R.id.color_replace_bottom_no_content_ll);
        ivSelectedPicture = (ImageView) fragment.mRoot.findViewById(R.id.color_replace_bottom_iv_selected_photo);

        //top
        ivUndo = (ImageView) fragment.mRoot.findViewById(R.id.frag_color_replace_undo_btn);

        //right buttons
        btnInfo = (CustomButton) mColorReplaceFragment.getRightSideButtonAtIndex(1, true);
        // Right-side buttons come from the fragment by index; afterInitViews gives them their
        // icons.
        btnShare = (CustomButton) mColorReplaceFragment.getRightSideButtonAtIndex(2, true);
        btnEdit = (CustomButton) mColorReplaceFragment.getRightSideButtonAtIndex(3, true);
        btnSelectPicture = (CustomButton) mColorReplaceFragment.getRightSideButtonAtIndex(4, true);

        //bottom buttons
        btnMenu = (CustomButton) mColorReplaceFragment.getMenuButton();
        btnBack = (CustomButton) mColorReplaceFragment.getBackButton();
    }

    @Override
    public void afterInitViews() {
        btnInfo.setBackgroundResource(R.drawable.selector_ic_about);
        btnShare.setBackgroundResource(R.drawable.selector_ic_share);
        btnEdit.setBackgroundResource(R.drawable.selector_ic_erasure);
        btnSelectPicture.setBackgroundResource(R.drawable.selector_ic_cam);

        // Starts on the empty prompt; SetImageForReplacement swaps to the content layout once
        // loading begins.
        noContentLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
    }

    @Override
    public void initListeners() {
        btnShare.setOnClickListener(this);
        btnEdit.setOnClickListener(this);
        btnSelectPicture.setOnClickListener(this);

        // The picture takes touch rather than clicks because strokes need down, move and up
        // events; the menu button does the same so it can veto its own click.
        ivSelectedPicture.setOnTouchListener(this);
        selectedColorView.setOnClickListener(this);
        btnMenu.setOnTouchListener(this);
        btnBack.setOnClickListener(this);
        ivUndo.setOnClickListener(this);

        // Tapping the empty prompt acts as a tap on the camera button.
        noContentLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("SpaApp", "onClick");
                selectPicture();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == btnSelectPicture) {
            // The hosting activity must implement TakePhotoDialogFragment.Listener, or this cast
            // fails.
            mPhotoPickerHelper.selectPicture(mColorReplaceFragment.getFragmentManager(), (TakePhotoDialogFragment.Listener) mColorReplaceFragment.getActivity());
        } else if (v == btnEdit) {
            // The icon shows the mode the button will switch to: erasure while replacing, brush
            // while erasing.
            isReplaceEnabled = !isReplaceEnabled;
            if (isReplaceEnabled) {
                btnEdit.setBackgroundResource(R.drawable.selector_ic_erasure);
            } else {
                btnEdit.setBackgroundResource(R.drawable.selector_ic_brush);
            }
        } else if (v == selectedColorView) {
            Intent intent = new Intent(mColorReplaceFragment.getActivity(), SearchByColorActivity.class);
            // Opens the color search screen with screen mode 1, started for result under
            // REQUEST_CODE_COLOR_CHANGED.
            intent.putExtra("screen_mode", 1);
            mColorReplaceFragment.startActivityForResult(intent, REQUEST_CODE_COLOR_CHANGED);
        } else if (v == ivUndo) {
            // More than one history entry means there is an edit to undo; this guard keeps the
            // first entry, the copied original, from being popped.
            if (details != null && details.history != null && details.history.size() > 1) {
                new UndoProcess().execute(details);
            }
        } else if (v == btnShare) {
            if (details.currentBitmap != null) {
                // The current edited bitmap is saved for the share screen before that screen
                // opens.
                CommonUtils.saveSelectedPhoto(mColorReplaceFragment.getActivity(), details.currentBitmap);

                Intent intent = new Intent(mColorReplaceFragment.getActivity(), ShareDialogActivity.class);
                mColorReplaceFragment.startActivity(intent);
            } else {
                ArrayList<Message> messages = new ArrayList<>();
                Message message = new Message();
                message.message1 = mColorReplaceFragment.getString(R.string.alert_please_select_picture);
                messages.add(message);
                mColorReplaceFragment.showMessageBox(messages);
            }
        } else if (v == btnBack) {
            // With edits in history the user confirms first; only the positive button forwards the
            // back press to the fragment, and any other button just closes the dialog.
            if (details != null && details.history != null && details.history.size() > 1) {
                CommonUtils.createAlertDialog(mColorReplaceFragment.getActivity(), null, mColorReplaceFragment.getString(R.string.alert_color_replace_back_pressed), mColorReplaceFragment.getString(R.string.button_ok), mColorReplaceFragment.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case AlertDialog.BUTTON_POSITIVE:
                                mColorReplaceFragment.onClick(btnBack);
                                break;
                            default:
                                break;
                        }
                    }
                }).show();
            } else {
                mColorReplaceFragment.onClick(v);
            }

        }
    }

    public void selectPicture() {
        // Goes through onClick so the prompt and the camera button share one path into the photo
        // picker.
        btnSelectPicture.performClick();
    }

    public void loadImageIfAvailable() {
        // This key holds the real path of the last picked image, written by both result handlers;
        // an absent or empty value leaves the screen on its empty prompt.
        String imagePath = UserSharedPreferences.getInstance(mColorReplaceFragment.getActivity()).getString(UserSharedPreferences.KEY_COLOR_REPLACE_IMAGE_URI);

        if (imagePath != null && imagePath.length() > 0) {
            new SetImageForReplacement().execute(imagePath);
        }
    }

    /**
     * Method to initialize the erase cursor that will be shown
     */
    private void initEraseCursor() {
        if (eraseCursor == null) {
            View view = View.inflate(mColorReplaceFragment.getActivity(), R.layout.erase_cursor, null);
            // Both cursor sizes are read from the drawable's minimum height, so the cursor is
            // treated as square; these values are used to centre it on the finger.
            eraseCursorWidth = ResourcesCompat.getDrawable(mColorReplaceFragment.getResources(), R.drawable.ic_erase_cursor, null).getMinimumHeight();
            eraseCursorHeight = ResourcesCompat.getDrawable(mColorReplaceFragment.getResources(), R.drawable.ic_erase_cursor, null).getMinimumHeight();
            LoggingFunctions.syso("Erase cursor : Width - " + eraseCursorWidth + "; Height - " + eraseCursorHeight);
            eraseCursor = new PopupWindow(view, eraseCursorHeight, eraseCursorHeight);
            // After construction the popup is set to size itself to its content rather than to the
            // values passed in.
            eraseCursor.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            eraseCursor.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            // Not touchable, so touches under the cursor still reach the picture; clipping is off
            // so the cursor can sit partly past the screen edge.
            eraseCursor.setTouchable(false);
            eraseCursor.setClippingEnabled(false);
        }
    }

    /**
     * Method to show erase cursor with respect to x and y position
     *
     * @param x x position of the cursor
     * @param y y position of the cursor
     */
    public void showEraseCursor(int x, int y) {
        initEraseCursor();

        if (ivSelectedPicture == null) {
            return;
        }
        int[] location = new int[2];
        // Touch coordinates are relative to the picture, so the view's screen position is added.
        // For example, a view at (0, 200), a touch at (100, 50) and a 60 pixel cursor give (100,
        // 250), and the update below moves the popup to (70, 220) so its centre lies under the
        // finger.
        ivSelectedPicture.getLocationOnScreen(location);
        int xx = x + location[0];
        int yy = y + location[1];
        if (!eraseCursor.isShowing()) {
            try {
                eraseCursor.showAtLocation(ivSelectedPicture, Gravity.NO_GRAVITY, xx, yy);
            } catch (IllegalStateException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        // Width and height of -1 leave the popup's size unchanged.
        eraseCursor.update(xx - eraseCursorWidth / 2, yy - eraseCursorHeight / 2, -1, -1);
    }

    /**
     * Method to hide erase cursor
     */
    private void hideEraseCursor() {
        try {
            // Errors while dismissing are recorded rather than thrown, so the erase task after the
            // cursor hides still starts.
            eraseCursor.dismiss();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Keeps details.destinationColor in step with the selected color, creating details if needed;
     * ReplaceColor fills with this value.
     */
    private void initForColorReplacementDetails() {
        //init details
        if (details == null) {
            details = new ColorReplacementDetails();
        }

        if (selectedColor != null) {
            details.destinationColor = selectedColor.color_value;
        }
    }

    public void getResultFromTakePhoto(int resultCode) {
        // The capture target URI is read back from the key PhotoPickerHelper was built with.
        final String uriString = UserSharedPreferences.getInstance(mColorReplaceFragment.getActivity()).getString(UserSharedPreferences.KEY_COLOR_REPLACE_CAMERA_IMAGE_URI);
        if (uriString == null) return;
        Uri mSelectedImagePath = Uri.parse(uriString);
        if (mSelectedImagePath == null) return;

        // On success the real file path is stored as the current image and loaded; otherwise the
        // entry at the prepared URI is deleted.
        if (resultCode == Activity.RESULT_OK) {
            CommonUtils.getRealPathFromURI(mSelectedImagePath, new CommonUtils.OnImageReadyListener() {
                @Override
                public void success(String realPath) {
                    UserSharedPreferences.getInstance(mColorReplaceFragment.getActivity()).putString(UserSharedPreferences.KEY_COLOR_REPLACE_IMAGE_URI, realPath);
                    new SetImageForReplacement().execute(realPath);
                }
            });
        } else {
            mColorReplaceFragment.getActivity().getContentResolver().delete(mSelectedImagePath, null, null);
        }
    }

    public void getResultFromPickImageFromGallery(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Gallery results carry the picked URI in the intent; only RESULT_OK is handled, so a
            // cancel leaves the current image as it is.
            CommonUtils.getRealPathFromURI(data.getData(), new CommonUtils.OnImageReadyListener() {
                @Override
                public void success(String realPath) {
                    UserSharedPreferences.getInstance(mColorReplaceFragment.getActivity()).putString(UserSharedPreferences.KEY_COLOR_REPLACE_IMAGE_URI, realPath);
                    new SetImageForReplacement().execute(realPath);
                }
            });
        }
    }

    public void setSelectedColor(ColorPicker color) {
        selectedColor = color;
        // The swatch is redrawn at once, and details then takes the new destination color for the
        // next fill.
        CommonUtils.showSingleColorView(selectedColorView, color, false, true, false, false);

        initForColorReplacementDetails();
    }

    /**
     * Decodes path within the device size, makes it mutable, optionally writes it back over path,
     * and shows it. Called with true after a new photo is copied and with false on undo.
     */
    private void setCurrentImage(String path, boolean saveFile) {
        // Keeps the previous bitmap until the new one is shown, so the view can keep its old image
        // when decoding fails.
        Bitmap previousBitmap = details.currentBitmap;

        try {
            details.currentBitmap = CommonUtils.decodeFile(path, this.size[0], this.size[1]);
            // convertToMutable recycles the decoded bitmap, so only its returned copy may be kept.
            details.currentBitmap = convertToMutable(details.currentBitmap);
            //set path
            details.currentImagePath = path;
            if (saveFile) {
                //save
                try {
                    CommonUtils.saveBitmapToFile(mColorReplaceFragment.getActivity(), details.currentBitmap, path);
                } catch (IOException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    // Only non-IO failures while saving send the user back to the pick-again
                    // prompt; an IOException is just recorded.
                    selectPictureAgainAlert();
                }
            }

            ivSelectedPicture.setImageBitmap(details.currentBitmap);
            // The old bitmap is recycled only after the view holds the new one, and not when both
            // are the same object.
            if (previousBitmap != null && previousBitmap != details.currentBitmap) {
                previousBitmap.recycle();
            }
        } catch (OutOfMemoryError e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // If memory runs out, the half-built new bitmap is freed and the previous one is
            // restored, so currentBitmap stays the one on screen.
            if (details.currentBitmap != null && details.currentBitmap != previousBitmap && !details.currentBitmap.isRecycled()) {
                details.currentBitmap.recycle();
                System.gc();
            }
            details.currentBitmap = previousBitmap;
        }
    }

    /**
     * Shows the pick-again message and returns the screen to its empty prompt; a failure to show
     * the message does not stop the layout switch.
     */
    public void selectPictureAgainAlert() {

        try {
            ArrayList<Message> messages = new ArrayList<>();
            Message message = new Message();
            message.message1 = mColorReplaceFragment.getString(R.string.alert_please_select_picture_again);
            messages.add(message);
            mColorReplaceFragment.showMessageBox(messages);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        noContentLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == btnMenu) {
            // Only the release is examined, and only while the side menu is closed.
            if (event.getAction() == MotionEvent.ACTION_UP && !mColorReplaceFragment.isSideMenuOn()) {
                if (details != null && details.history != null && details.history.size() > 1) {
                    CommonUtils.createAlertDialog(mColorReplaceFragment.getActivity(), null, mColorReplaceFragment.getResources().getString(R.string.alert_color_replace_menu_open), mColorReplaceFragment.getString(R.string.button_ok), mColorReplaceFragment.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case AlertDialog.BUTTON_NEGATIVE:
                                    break;
                                case AlertDialog.BUTTON_POSITIVE:
                                    btnMenu.performClick();
                                    break;
                            }
                        }
                    }).show();
                    // Turning the release into a cancel keeps the button from firing its own
                    // click, because returning false still lets the button handle this event; the
                    // dialog's positive button then opens the menu through performClick.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                }
            }
            // Returning false leaves the menu button's normal touch handling in place.
            return false;
        } else if (v == ivSelectedPicture) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // In erase mode a new stroke starts here. The down position only shows the
                    // cursor and is not added as a point, so a tap without moving erases nothing.
                    if (!isReplaceEnabled) {
                        erase = new EraseImage();
                        showEraseCursor((int) event.getX(), (int) event.getY());
                    } else {
                        // A destinationColor of -1 is treated as no color chosen yet. Otherwise
                        // the fill runs on a background task, given the touch point and the
                        // picture's width for scaling.
                        if (details == null || details.destinationColor == -1) {
                            //show msg
                            ArrayList<Message> messages = new ArrayList<>();
                            Message message = new Message();
                            message.message1 = mColorReplaceFragment.getResources().getString(R.string.alert_select_color);
                            messages.add(message);
                            mColorReplaceFragment.showMessageBox(messages);
                        } else {
                            //change
                            new ReplaceColor().execute((int) event.getX(), (int) event.getY(), ivSelectedPicture.getWidth());
                        }
                    }
                }
                break;
                case MotionEvent.ACTION_MOVE: {
                    if (!isReplaceEnabled) {
                        // Each move adds a point in bitmap coordinates, and the cursor follows the
                        // finger.
                        erase.add((int) event.getX(), (int) event.getY());
                        showEraseCursor((int) event.getX(), (int) event.getY());
                    }
                }
                break;
                case MotionEvent.ACTION_UP: {
                    if (!isReplaceEnabled) {
                        // On release the cursor hides and the whole stroke is applied in the
                        // background.
                        hideEraseCursor();
                        //erase
                        new EraseComputation().execute(erase);
                    }
                }
                break;
            }
        }
        // The picture has to consume its events to keep receiving move and up after down.
        return true;
    }

    /**
     * Samples the tapped pixel and flood-fills from it through FloodFillColorReplace. It then
     * reloads currentBitmap from currentImagePath, so the view shows what that file holds after
     * the fill.
     */
    class ReplaceColor extends AsyncTask<Integer, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CustomProgressbar.showProgressBar(mColorReplaceFragment.getActivity(), false);
        }

        @Override
        protected Void doInBackground(Integer... integers) {
            if (integers != null && integers.length > 0) {
                int x = integers[0];
                int y = integers[1];
                // The view-to-bitmap scale comes from widths alone and is applied to both axes.
                // For example, a 1080 pixel wide bitmap in a 540 pixel wide view gives 2.0, so a
                // touch at (100, 200) samples pixel (200, 400).
                float difference = (float) details.currentBitmap.getWidth() / integers[2];

                int color = details.currentBitmap.getPixel((int) (x * difference), (int) (y * difference));
                details.touchX = (int) (x * difference);
                details.touchY = (int) (y * difference);
                // The tapped pixel's color becomes the color that the fill replaces.
                details.sourceColor = color;
                FloodFillColorReplace.colorReplace(details);
                int[] size = CommonUtils.getDeviceWidthHeight(mColorReplaceFragment.getActivity());
                //set image again.
                try {
                    details.currentBitmap = CommonUtils.decodeFile(details.currentImagePath, size[0], size[1]);
                    details.currentBitmap = convertToMutable(details.currentBitmap);
                } catch (OutOfMemoryError e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // If memory runs out, currentBitmap is dropped to null, so onPostExecute shows
                    // an empty picture.
                    if (details.currentBitmap != null && !details.currentBitmap.isRecycled()) {
                        details.currentBitmap.recycle();
                        details.currentBitmap = null;
                        System.gc();
                    }
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread, after the fill and reload have finished.
            ivSelectedPicture.setImageBitmap(details.currentBitmap);
            CustomProgressbar.hideProgressBar();
        }
    }

    /**
     * Returns a mutable ARGB_8888 copy of imgIn and recycles imgIn, so callers must replace every
     * reference to the input with the result. A null input gives null.
     */
    public static Bitmap convertToMutable(Bitmap imgIn) {
        if(imgIn == null){
            LoggingFunctions.syso("Null bitmap return");
            return null;
        }
        // A mutable copy in memory: the old temp file in external storage is not writable from
        // API 29 on, which left the bitmap immutable and erasing without effect.
        Bitmap mutable = imgIn.copy(Bitmap.Config.ARGB_8888, true);
        imgIn.recycle();
        return mutable;
    }

    /**
     * Applies one stroke to currentBitmap in the background, then on the main thread shows it and
     * saves it as a new history step.
     */
    class EraseComputation extends AsyncTask<EraseImage, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CustomProgressbar.showProgressBar(mColorReplaceFragment.getActivity(), false);
        }

        @Override
        protected Void doInBackground(EraseImage... eraseImagesTemp) {
            if (eraseImagesTemp != null && eraseImagesTemp.length > 0) {
                eraseImagesTemp[0].run();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            ivSelectedPicture.setImageBitmap(details.currentBitmap);
            //save to history.
            try {
                // The path from before the erase goes onto history, and the erased bitmap is saved
                // under a fresh name from the running counter. For example, after the first erase
                // on a new photo, history holds the original path twice and currentImagePath names
                // the new file. One undo deletes that file and leaves one entry, which stops
                // further undo.
                details.history.add(details.currentImagePath);
                details.currentImagePath = WhiteLabelApplication.getInstance().getFilesDir() + "/palette_images/" + AppConstant.outputFileName + AppConstant.counter++ + ".png";
                CommonUtils.saveBitmapToFile(mColorReplaceFragment.getActivity(), details.currentBitmap, details.currentImagePath);
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
            CustomProgressbar.hideProgressBar();
        }
    }

    /**
     * Inner class for erase image
     */
    class EraseImage {

        ArrayList<Point> points = new ArrayList<>();
        /**
         * Bitmap pixels per view pixel, taken from widths when the stroke starts. It stays 0
         * unless both bitmaps exist, which collapses every point to (-25, -25).
         */
        float scale = 0;
        /**
         * Side of the restored square; the constructor replaces 50 with the result of
         * CommonUtils.convertToDp for 50.
         */
        int width = 50, height = 50;
        int originalBitmapWidth, originalBitmapHeight;
        /**
         * Scratch buffer sized to the whole original bitmap, so any clipped square fits when read
         * with the bitmap's width as row stride; it is empty when no original is loaded.
         */
        int[] pixels;

        public EraseImage() {
            width = CommonUtils.convertToDp(mColorReplaceFragment.getActivity(), 50);
            height = CommonUtils.convertToDp(mColorReplaceFragment.getActivity(), 50);
            if (details != null && details.currentBitmap != null && details.originalBitmap != null) {
                scale = (float) details.currentBitmap.getWidth() / ivSelectedPicture.getWidth();
                originalBitmapWidth = details.originalBitmap.getWidth();
                originalBitmapHeight = details.originalBitmap.getHeight();
            }
            pixels = new int[originalBitmapWidth * originalBitmapHeight];
        }

        class Point {

            int x;
            int y;

            public Point(int newX, int newY) {
                x = newX;
                y = newY;
            }
        }

        public void add(int x, int y) {
            // The point is scaled into bitmap pixels and shifted up and left by 25. For example,
            // scale 2.0 and a touch at (100, 60) give (175, 95).
            points.add(new Point((int) (x * scale) - 25, (int) (y * scale) - 25));

        }

        public void run() {
            //perform erase.
            Iterator<Point> iterator = points.iterator();
            while (iterator.hasNext()) {
                Point point = iterator.next();
                try {
                    // Restores a square of original pixels over the edited image. A point whose
                    // square falls outside the bitmap throws, and that is caught per point so the
                    // rest of the stroke is still applied.
                    // the square is cut to the picture, else a stroke near an edge restores nothing
                    int left = Math.max(0, point.x), top = Math.max(0, point.y);
                    // For example, point (-10, 30), a 50 pixel square and a 1000 by 800 original
                    // give left 0, top 30, right 40 and bottom 80, so a 40 by 50 block is copied.
                    int right = Math.min(point.x + width, originalBitmapWidth), bottom = Math.min(point.y + height, originalBitmapHeight);
                    // An empty block, from a point wholly outside the bitmap, is skipped.
                    if (right > left && bottom > top) {
                        details.originalBitmap.getPixels(pixels, 0, originalBitmapWidth, left, top, right - left, bottom - top);
                        // The write uses the same stride and offset as the read, so each row lands
                        // where it was taken from.
                        details.currentBitmap.setPixels(pixels, 0, originalBitmapWidth, left, top, right - left,
                                bottom - top);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
            //refresh points
            points.clear();
        }
    }

    /**
     * Copies the picked file into private storage and decodes it as originalBitmap in the
     * background, returning the copy's path, or null on failure.
     */
    class SetImageForReplacement extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The content layout shows as soon as loading starts; selectPictureAgainAlert switches
            // back if loading fails.
            noContentLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            if (params != null && params.length > 0 && details != null) {
                try {
                    // The picked image is copied into the app's private palette_images folder, so
                    // edits never write to the user's source file. This copy is always the first
                    // history entry: a new photo starts its own history.
                    details.originalImagePath = WhiteLabelApplication.getInstance().getFilesDir() + "/palette_images/" + AppConstant.outputFileName + AppConstant.counter++ + ".png";
                    details.history.clear();
                    details.history.add(details.originalImagePath);
                    //copy file
                    CommonUtils.copyAndPasteFile(params[0], details.originalImagePath);

                    try {
                        // originalBitmap is decoded from the copy here; in this class it is only
                        // read, by erasing.
                        details.originalBitmap = CommonUtils.decodeFile(details.originalImagePath, size[0], size[1]);
                    } catch (OutOfMemoryError e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        if (details.originalBitmap != null && !details.originalBitmap.isRecycled()) {
                            details.originalBitmap.recycle();
                            System.gc();
                        }
                        // Running out of memory clears both the bitmap and the path, so null is
                        // returned and the pick-again prompt shows.
                        details.originalBitmap = null;
                        details.originalImagePath = null;
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    details.originalImagePath = null;
                }
            }
            // The returned path is whatever originalImagePath holds after the attempt, null on any
            // failure above.
            if (details != null) {
                return details.originalImagePath;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A good copy is decoded a second time as currentBitmap, and passing true writes it
            // back over the copy at decode size.
            if (s != null) {
                //save current image
                setCurrentImage(s, true);
            } else {
                selectPictureAgainAlert();
            }
        }
    }

    /**
     * Steps back one edit: deletes the current file, makes the last history path current, then
     * reloads it on the main thread. It works on the details field; the argument is only checked
     * for presence.
     */
    class UndoProcess extends AsyncTask<ColorReplacementDetails, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CustomProgressbar.showProgressBar(mColorReplaceFragment.getActivity(), false);
        }

        @Override
        protected Void doInBackground(ColorReplacementDetails... params) {
            if (params != null && params.length > 0) {
                //remove current image path
                CommonUtils.deleteFile(details.currentImagePath);
                // The last history entry is the path shown before the newest edit.
                details.currentImagePath = details.history.get(details.history.size() - 1);
                details.history.remove(details.history.size() - 1);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Passing false reloads the restored file without writing over it.
            setCurrentImage(details.currentImagePath, false);
            CustomProgressbar.hideProgressBar();
        }
    }
}
