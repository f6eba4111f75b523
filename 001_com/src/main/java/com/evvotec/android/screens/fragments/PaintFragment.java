/*
 * Hosts a photo recolouring screen: the user picks or takes a photo through a dialog, the fragment
 * loads and scales it into a RecolourImageView, then the fill, eraser, undo and share buttons act
 * on that view. The active colour is read from CommonUtils, applied to the view and used to tint
 * the toolbar and colour info. Colour pickers are opened for a result, and the result may close
 * the colour panel. Two seek bars map progress 0..1000 to the view's fill threshold and coverage,
 * and the view reports changes back through its listener so the bars and the sliding panel stay in
 * step.
 */
package com.evvotec.android.screens.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.dialogs.TakePhotoDialogFragment;
import com.evvotec.android.screens.activities.AllColorsActivity;
import com.evvotec.android.screens.activities.FavouritesPalettesActivity;
import com.evvotec.android.screens.activities.SearchByFandeckActivity;
import com.evvotec.android.screens.activities.WebviewActivity;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.utils.Animations;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.utils.ImageLoader;
import com.evvotec.android.utils.Intents;
import com.evvotec.android.utils.StringUtil;
import com.evvotec.android.view.RecolourImageView;
import com.evvotec.android.view.RecolourImageView.Tool;
import com.evvotec.android.view.SlidingUpPanelLayout;

import java.io.IOException;

import org.jdeferred.DoneCallback;

/**
 * Acts as the view's listener for threshold and coverage changes, as the listener for both seek
 * bars, and as the photo dialog's listener. The image itself is held by mSelectedPhotoView, not by
 * this fragment.
 */
public class PaintFragment extends BaseFragment implements RecolourImageView.Listener, SeekBar.OnSeekBarChangeListener,
        TakePhotoDialogFragment.Listener {

    /**
     * Shared by all three colour picker launches, and it is the only request code that
     * onActivityResult handles.
     */
    private static final int REQUEST_CODE_COLOR = 123;
    /**
     * Passed to requestPermissions when sharing lacks write storage permission.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Replaced with a new dialog each time onClickChoosePhoto runs.
     */
    public TakePhotoDialogFragment takePhotoDialogFragment;
    private RecolourImageView mSelectedPhotoView;
    private ImageView mShareBtn;
    private ImageView mColorBtn;
    private View selectColorPanel;
    private ImageView mFillBtn;
    private ImageView mEraserBtn;
    private ImageView mUndoBtn;
    private ImageView mGetSampleBtn;
    private View mAllColorsBtn;
    private View mCollectionsBtn;
    private View mFavoritesBtn;
    private View.OnClickListener mOnClickListener;
    private View mTakePhotoView;
    private SlidingUpPanelLayout mSlidingUpPanelLayout;
    private SeekBar mFillThresholdSeekBar;
    private SeekBar mCoverageSeekBar;
    /**
     * Mirrors whether the colour panel is shown, so repeated calls with the same value skip the
     * animation.
     */
    private boolean mSelectColorPanelVisible = false;
    /**
     * Snapshot of the active colour taken when the panel opens, compared in onActivityResult to
     * decide whether to close it.
     */
    private ColorPicker previousActiveColor = null;
    /**
     * Bound to the main looper. It delays the start of photo decoding in continueToRun(Uri).
     */
    private Handler mHandler;
    /**
     * Set by create and overwritten with the host activity in onViewCreated. A fragment built
     * without create has null here until then. onClickShare casts it to Activity, so it must be an
     * activity by the time sharing runs.
     */
    private Context context;

    /**
     * The context is kept per instance and replaced by the host activity once the view is
     * created.
     */
    public static PaintFragment create(Context context) {
        PaintFragment fragment = new PaintFragment();
        fragment.context = context;
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_paint;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() != null) {
            context = getActivity();
        }

        mHandler = new Handler(Looper.getMainLooper());

        mSelectedPhotoView = (RecolourImageView) findView(R.id.selected_photo_image_view);
        mShareBtn = (ImageView) findView(R.id.shareButton);
        mColorBtn = (ImageView) findView(R.id.colorButton);
        selectColorPanel = findView(R.id.selectColorLayout);
        mFillBtn = (ImageView) findView(R.id.recolorButton);
        mEraserBtn = (ImageView) findView(R.id.eraseButton);
        mUndoBtn = (ImageView) findView(R.id.undoButton);
        mAllColorsBtn = findView(R.id.allColorsButton);
        mCollectionsBtn = findView(R.id.collectionsButton);
        mFavoritesBtn = findView(R.id.favoritesButton);
        mTakePhotoView = findView(R.id.paint_my_room_no_content);

        mSlidingUpPanelLayout = (SlidingUpPanelLayout) findView(R.id.slidingUpPanelLayout);

        mCoverageSeekBar = (SeekBar) findView(R.id.color_intensity_seekbar);
        mFillThresholdSeekBar = (SeekBar) findView(R.id.color_sensitivity_seekbar);

        // A max of 1000 lets progress/1000 give a 0..1 float in steps of 0.001; for example,
        // progress 250 becomes 0.25.
        mCoverageSeekBar.setMax(1000);
        mFillThresholdSeekBar.setMax(1000);
        mCoverageSeekBar.setOnSeekBarChangeListener(this);
        mFillThresholdSeekBar.setOnSeekBarChangeListener(this);

        mSelectedPhotoView.setBrushSize(2);
        mSelectedPhotoView.setListener(this);

        WhiteLabelApplication.getSharedPreferences();
        // With no image loaded yet, these refreshes dim the action buttons, show the take-photo
        // placeholder and hide the slider panel.
        updateActiveColor();
        updateButtonState();
        updateSliderPanelVisibility();

        // Kept in a field but attached only to the placeholder view.
        mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickChoosePhoto();
            }
        };
        mTakePhotoView.setOnClickListener(mOnClickListener);
        mShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickShare();
            }
        });
        mColorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickColor();
            }
        });
        mFillBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickFill();
            }
        });
        mEraserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickEraser();
            }
        });
        mUndoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickUndo();
            }
        });
        mAllColorsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAllColors();
            }
        });
        mCollectionsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickColorCollections();
            }
        });
        mFavoritesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickColorFavorites();
            }
        });
    }

    public boolean hasImage() {
        return mSelectedPhotoView.hasImage();
    }

    /**
     * Enabled state, opacity (1.0 or 0.4) and the placeholder all follow hasImage. The selected
     * state marks only the active tool, and only while an image exists.
     */
    private void updateButtonState() {
        boolean hasImage = mSelectedPhotoView.hasImage();

        mFillBtn.setEnabled(hasImage);
        mFillBtn.setAlpha(hasImage ? 1.0f : 0.4f);
        mEraserBtn.setEnabled(hasImage);
        mEraserBtn.setAlpha(hasImage ? 1.0f : 0.4f);
        mUndoBtn.setEnabled(hasImage);
        mUndoBtn.setAlpha(hasImage ? 1.0f : 0.4f);
        mShareBtn.setEnabled(hasImage);
        mShareBtn.setAlpha(hasImage ? 1.0f : 0.4f);
        mTakePhotoView.setVisibility(hasImage ? View.GONE : View.VISIBLE);

        Tool tool = mSelectedPhotoView.getTool();
        mFillBtn.setSelected(hasImage && tool == RecolourImageView.Tool.FILL);
        mEraserBtn.setSelected(hasImage && tool == RecolourImageView.Tool.ERASER);
    }

    /**
     * The view's tool is set first so that updateButtonState reads the new tool when it refreshes
     * the selection.
     */
    private void setActiveTool(Tool tool) {
        mSelectedPhotoView.setTool(tool);
        updateButtonState();
    }

    /**
     * Returning early on an unchanged value also keeps previousActiveColor from being
     * re-snapshotted while the panel is already open.
     */
    private void setSelectColorPanelVisible(boolean visible) {
        if (visible == mSelectColorPanelVisible) {
            return;
        }
        mSelectColorPanelVisible = visible;
        if (visible) {
            Animations.setVisible(context, selectColorPanel);
            previousActiveColor = CommonUtils.getActiveColor(context);
        } else {
            Animations.setGone(context, selectColorPanel);
        }
    }

    /**
     * With no active colour it returns at once and refreshes nothing. Otherwise it colours the
     * view and the toolbar, may show the colour info and sample button, tints the icons light or
     * dark, and refreshes the buttons.
     */
    private void updateActiveColor() {
        ColorPicker colorPicker = CommonUtils.getActiveColor(context);

        if (colorPicker == null) {
            return;
        }

        mSelectedPhotoView.setColor(colorPicker);

        // True for light colours, so the icons and text on them are drawn dark.
        boolean textDark = CommonUtils.isColorLight(colorPicker);

        View buttonsLayout = findView(R.id.buttonsLayout);
        buttonsLayout.setBackgroundColor(CommonUtils.getARGB(colorPicker));

        try {
            // The sample button appears only when the preference string is exactly "true" and the
            // URL is non-empty and starts with "http" or "www". A URL starting with "ftp" keeps it
            // hidden.
            if (prefs.contains("getSampleButtonEnabled")) {
                boolean getSampleButtonEnabled = prefs.getString("getSampleButtonEnabled", "false").equals("true");
                final String getSampleUrl = prefs.getString("getSampleURL", "");
                boolean getSampleUrlShown = getSampleButtonEnabled && !getSampleUrl.isEmpty() && (getSampleUrl.startsWith("http") || getSampleUrl.startsWith("www"));

                if (getSampleUrlShown) {
                    View colorInfoLayout = findView(R.id.colorInfoLayout);
                    if (colorInfoLayout != null) {
                        colorInfoLayout.setVisibility(View.VISIBLE);

                        // When the info strip is shown, the toolbar gets the transparent variant
                        // and the strip gets the full colour.
                        buttonsLayout.setBackgroundColor(CommonUtils.getTransparentRGB(colorPicker));
                        colorInfoLayout.setBackgroundColor(CommonUtils.getARGB(colorPicker));

                        boolean showColorNameMoreInfo = false;
                        // The intent extra defaults to true when it is absent. Without an activity
                        // or intent the flag stays false, and both texts are hidden.
                        if (getActivity() != null && getActivity().getIntent() != null) {
                            showColorNameMoreInfo = getActivity().getIntent().getBooleanExtra("KEY_SHOW_COLOR_NAME_IN_DETAILS", true);
                        }

                        TextView colorNameTextView = findTextView(R.id.colorNameTextView);
                        if (!showColorNameMoreInfo) {
                            colorNameTextView.setVisibility(View.GONE);
                        } else {
                            colorNameTextView.setVisibility(!StringUtil.isEmpty(colorPicker.color_name) ? View.VISIBLE : View.GONE);
                            colorNameTextView.setText(colorPicker.color_name);
                        }

                        TextView colorCodeTextView = findTextView(R.id.colorCodeTextView);
                        if (!showColorNameMoreInfo) {
                            colorCodeTextView.setVisibility(View.GONE);
                        } else {
                            colorCodeTextView.setVisibility(View.GONE);
                            // The code is shown only if it is non-empty and either differs from
                            // the name or the dont_show_code_when_equals_name flag is false. For
                            // example, name "A1" and code "A1" with the flag true leaves the code
                            // hidden.
                            if (!StringUtil.isEmpty(colorPicker.color_code) && (!(colorPicker.color_code.equals(colorPicker.color_name)) || !getResources().getBoolean(R.bool.dont_show_code_when_equals_name))) {
                                colorCodeTextView.setVisibility(!StringUtil.isEmpty(colorPicker.color_code) ? View.VISIBLE : View.GONE);
                                colorCodeTextView.setText(colorPicker.color_code);
                            }
                        }

                        CommonUtils.setTextViewColor(colorNameTextView, textDark);
                        CommonUtils.setTextViewColor(colorCodeTextView, textDark);

                        mGetSampleBtn = (ImageView) findView(R.id.getSampleButton);
                        if (mGetSampleBtn != null) {
                            mGetSampleBtn.setVisibility(View.VISIBLE);
                            CommonUtils.setImageViewColor(mGetSampleBtn, textDark);
                            // The listener captures this call's URL and colour, so a later
                            // updateActiveColor installs a fresh listener carrying the new colour.
                            mGetSampleBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    getSample(getSampleUrl, colorPicker);
                                }
                            });
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in the preference or view lookups is recorded, and the icon tinting
            // below still runs.
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        CommonUtils.setImageViewColor(mShareBtn, textDark);
        CommonUtils.setImageViewColor(mColorBtn, textDark);
        CommonUtils.setImageViewColor(mFillBtn, textDark);
        CommonUtils.setImageViewColor(mEraserBtn, textDark);
        CommonUtils.setImageViewColor(mUndoBtn, textDark);

        // Reapplies enabled state and alpha after tinting.
        updateButtonState();
    }

    @Override
    public void recolourImageViewDidUpdateFillThreshold(RecolourImageView view) {
        updateSliderPanelVisibility();
        mFillThresholdSeekBar.setProgress(Math.round(mSelectedPhotoView.getFillThreshold() * 1000));
    }

    @Override
    public void recolourImageViewDidUpdateCoverage(RecolourImageView view) {
        updateSliderPanelVisibility();
        mCoverageSeekBar.setProgress(Math.round(mSelectedPhotoView.getCoverage() * 1000));
    }

    /**
     * From API 23 on, a missing write permission triggers a request on the host activity, and this
     * call does not share. On older versions, or once the permission is granted, it shares
     * directly.
     */
    public void onClickShare() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context != null && context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if ((context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                    ((Activity) context).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            PERMISSION_WRITE_EXTERNAL_STORAGE);
                }
            } else {
                shareImage();
            }
        } else {
            shareImage();
        }
    }

    /**
     * The view renders the bitmap asynchronously and the done callback does the work. The bitmap
     * is inserted into MediaStore under the title "title", the view is marked saved only after the
     * insert returns a path, and then a send chooser is opened with that URI. A null path is
     * thrown into the catch, which records it and shows a toast.
     */
    private void shareImage() {
        DoneCallback<Bitmap> bitmapDoneCallback = new DoneCallback<Bitmap>() {
            @Override
            public void onDone(Bitmap result) {
                try {
                    String path = MediaStore.Images.Media.insertImage(context.getContentResolver(),
                            result, "title", null);

                    if (path == null) {
                        throw new Exception("PaintFragment.java onClickShare_2 : MediaStore.Images.Media.insertImage no image");
                    }

                    mSelectedPhotoView.setIsSaved(true);

                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
                    startActivity(Intent.createChooser(shareIntent, "Share to"));
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Toast.makeText(context, getString(R.string.alert_opening_camera_error), Toast.LENGTH_LONG).show();
                }
            }
        };

        mSelectedPhotoView.sharingImage(mSelectedPhotoView, context)
                .then(bitmapDoneCallback);
    }

    /**
     * Selects fill and refreshes the toolbar.
     */
    private void onClickFill() {
        setActiveTool(RecolourImageView.Tool.FILL);
    }

    /**
     * Tapping the eraser while it is already active calls reClickEraser before the tool is set
     * again.
     */
    private void onClickEraser() {
        if (mSelectedPhotoView.getTool() == RecolourImageView.Tool.ERASER) {
            mSelectedPhotoView.reClickEraser();
        }

        setActiveTool(RecolourImageView.Tool.ERASER);
    }

    /**
     * Delegates to the view.
     */
    private void onClickUndo() {
        mSelectedPhotoView.undo();
    }

    /**
     * Toggles the colour panel and, when opening it, snapshots the active colour.
     */
    private void onClickColor() {
        setSelectColorPanelVisible(!mSelectColorPanelVisible);
    }

    /**
     * All three colour launches share one request code, so onActivityResult handles their results
     * the same way.
     */
    private void onClickAllColors() {
        Intent colorIntent = new Intent(context, AllColorsActivity.class);
        Intents.startActivityForResult(this, colorIntent, REQUEST_CODE_COLOR);
    }

    private void onClickColorCollections() {
        Intent colorIntent = new Intent(context, SearchByFandeckActivity.class);
        Intents.startActivityForResult(this, colorIntent, REQUEST_CODE_COLOR);
    }

    private void onClickColorFavorites() {
        Intent colorIntent = new Intent(context, FavouritesPalettesActivity.class);
        Intents.startActivityForResult(this, colorIntent, REQUEST_CODE_COLOR);
    }

    /**
     * The view's height and width are read at tap time and passed to the dialog. The dialog later
     * answers through onPhotoAvailable or resultCanceled.
     */
    public void onClickChoosePhoto() {
        takePhotoDialogFragment = TakePhotoDialogFragment.create(this, context, mSelectedPhotoView.getHeight(), mSelectedPhotoView.getWidth());
        getBaseActivity().showFullScreenDialog(takePhotoDialogFragment);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Zero is Activity.RESULT_CANCELED, so a cancelled picker changes nothing.
        if (resultCode == 0) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_COLOR: {
                try {
                    // The panel closes when the active colour differs from the snapshot, or when
                    // there was no snapshot and a colour now exists. A null active colour with a
                    // snapshot throws in equals, the catch records it, and the panel stays open.
                    updateActiveColor();
                    if (previousActiveColor != null) {
                        if (!CommonUtils.getActiveColor(context).equals(previousActiveColor)) {
                            setSelectColorPanelVisible(false);
                        }
                    } else {
                        if (CommonUtils.getActiveColor(context) != null) {
                            setSelectColorPanelVisible(false);
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                break;
            }
        }
    }

    /**
     * A missing image always hides the panel. Otherwise the panel stays hidden only when both
     * values are -1 and the preference is on. In every other case it expands, using half the slide
     * range when the threshold is -1 or the preference is off. For example, preference off and
     * threshold 0.3 gives 0.5 and expanded.
     */
    private void updateSliderPanelVisibility() {
        if (!mSelectedPhotoView.hasImage()) {
            mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            return;
        }

        float fillThreshold = mSelectedPhotoView.getFillThreshold();
        float coverage = mSelectedPhotoView.getCoverage();

        boolean recolourSliderEnabled = false;
        // The preference is stored as the string "true". A missing key or a read error counts as
        // off.
        try {
            if (prefs.contains("recolourSliderEnabled")) {
                recolourSliderEnabled = prefs.getString("recolourSliderEnabled", "false").equals("true");
            }
        } catch (Exception e) {
            recolourSliderEnabled = false;
        }

        if (fillThreshold == -1 && coverage == -1 && recolourSliderEnabled) {
            mSlidingUpPanelLayout.setSlideRangeFraction(1F);
            mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        } else {
            mSlidingUpPanelLayout.setSlideRangeFraction(fillThreshold == -1 || !recolourSliderEnabled ? 0.5F : 1F);
            mSlidingUpPanelLayout.smoothSlideTo(1, 0);
            mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    /**
     * Fires for user drags and for programmatic setProgress alike. A value is written only while
     * the view's current value is non-negative, so a -1 stays untouched; for example, progress 500
     * sets 0.5.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar == mFillThresholdSeekBar) {
            if (mSelectedPhotoView.getFillThreshold() >= 0) {
                mSelectedPhotoView.setFillThreshold(progress / 1000F);
            }
        } else if (seekBar == mCoverageSeekBar) {
            if (mSelectedPhotoView.getCoverage() >= 0) {
                mSelectedPhotoView.setCoverage(progress / 1000F);
            }
        }
    }

    /**
     * Touch start and stop need no handling because every progress change is applied at once.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Delegates to the view. shareImage also sets the saved flag after a successful insert.
     */
    public void setIsSaved(boolean isSaved) {
        mSelectedPhotoView.setIsSaved(isSaved);
    }

    public boolean isSaved() {
        return mSelectedPhotoView.isSaved();
    }

    /**
     * A cancelled photo dialog leaves the current image as it is.
     */
    @Override
    public void resultCanceled() {

    }

    /**
     * Both branches go through showAlert, which may show the message first and then loads the
     * photo.
     */
    @Override
    public void onPhotoAvailable(Uri uri) {
        Log.i("SpaApp", "PaintFragment onPhotoAvailable Uri " + (uri == null));
        if (uri == null) {
            showAlert("4 - " + (uri == null), uri);
        } else {
            showAlert("5 - " + uri, uri);
        }
    }

    /**
     * Bitmap twin of the URI callback. It also ends in continueToRun, directly or after the alert.
     */
    @Override
    public void onPhotoAvailable(Bitmap bitmap) {
        Log.i("SpaApp", "PaintFragment onPhotoAvailable Bitmap " + (bitmap == null));
        if (bitmap == null) {
            showAlert("4 - " + (bitmap == null), bitmap);
        } else {
            showAlert("5 - " + bitmap, bitmap);
        }
    }

    /**
     * Returns silently on a null URI or context. Undo history is cleared and any failure there is
     * ignored. After a 100 ms delay on the main thread it reads the view's size and decodes the
     * photo in the background.
     */
    private void continueToRun(final Uri uri) {
        Log.i("SpaApp", "PaintFragment continueToRun_1 Uri " + (uri == null));
        if (uri == null) {
            return;
        }

        if (context == null) {
            return;
        }

        try {
            mSelectedPhotoView.undoAll();
        } catch (Exception e) {
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Width and height are read after the delay, not when continueToRun is called.
                final int maxWidth = mSelectedPhotoView.getWidth();
                final int maxHeight = mSelectedPhotoView.getHeight();

                Log.i("SpaApp", "PaintFragment in continueToRun_1 run");

                new AsyncTask<Uri, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Uri... params) {
                        Uri uri = params[0];
                        try {
                            Bitmap bitmap;
                            // Decodes with sampling bounded by the view size, and the bitmap is
                            // then scaled exactly below.
                            bitmap = ImageLoader.decodeSampledBitmapFromResource(context, uri, maxWidth, maxHeight);

                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();

                            // Shrink to fit the view, never enlarge
                            double scale = Math.min(1, Math.min(maxWidth / (double) width, maxHeight / (double) height));
                            // For example, 4000x3000 into a 1080x1920 view gives scale min(1,
                            // 0.27, 0.64) = 0.27, so 1080x810. A 500x400 photo stays 500x400
                            // because the scale is capped at 1.
                            int scaledWidth = (int) (width * scale);
                            int scaledHeight = (int) (height * scale);
                            bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);

                            return bitmap;
                        } catch (OutOfMemoryError e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            CommonUtils.showOutOfMemoryToast(context);
                        } catch (IOException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        } catch (Exception e) {
                            showErrorAlert("6 - " + e.getCause());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            Log.i("SpaApp", "PaintFragment continueToRun_1 Exception " + e, e);
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        // A null result leaves the view without a new image, even though undo
                        // history was already cleared.
                        if (bitmap == null) {
                            return;
                        }

                        // Runs on the main thread. Selecting fill also refreshes the buttons, so
                        // the placeholder hides and the tools enable.
                        mSelectedPhotoView.setImage(bitmap);
                        setActiveTool(Tool.FILL);
                    }
                }.execute(uri);
            }
        }, 100);
    }

    /**
     * Same flow as the URI path but synchronous: there is no context check, no delay and no
     * scaling, so the bitmap is used at its given size.
     */
    private void continueToRun(Bitmap bitmap) {
        Log.i("SpaApp", "PaintFragment continueToRun_1 Bitmap " + (bitmap == null));
        if (bitmap == null) {
            return;
        }

        try {
            mSelectedPhotoView.undoAll();
        } catch (Exception e) {
        }
        mSelectedPhotoView.setImage(bitmap);
        setActiveTool(Tool.FILL);
    }

    public boolean isImageChanged() {
        return mSelectedPhotoView.isImageChanged();
    }

    /**
     * When context exists and show_result_messages is true, it shows a non-cancellable dialog and
     * loads the photo only on dismiss. Otherwise it loads at once. An exception from either path
     * is recorded, and then the photo is not loaded.
     */
    private void showAlert(String message, final Uri uri) {
        Log.i("SpaApp", "PaintFragment showAlert_1 Uri");
        try {
            if (context != null && context.getResources().getBoolean(R.bool.show_result_messages)) {
                AlertDialog dialog = CommonUtils.createAlertDialog(context, "4 or 5", message, null, null, null);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        continueToRun(uri);
                    }
                });
                dialog.setCancelable(false);
                dialog.show();
            } else {
                continueToRun(uri);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Bitmap twin of the URI version, with the same dialog and flag rules.
     */
    private void showAlert(String message, final Bitmap bitmap) {
        Log.i("SpaApp", "PaintFragment showAlert_1 Bitmap");
        try {
            if (context != null && context.getResources().getBoolean(R.bool.show_result_messages)) {
                AlertDialog dialog = CommonUtils.createAlertDialog(context, "4 or 5", message, null, null, null);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        continueToRun(bitmap);
                    }
                });
                dialog.setCancelable(false);
                dialog.show();
            } else {
                continueToRun(bitmap);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Posts to the main looper, so doInBackground can call it. Nothing is shown when context is
     * null or the show_result_messages flag is false.
     */
    private void showErrorAlert(final String message) {
        try {
            if (context != null && context.getResources().getBoolean(R.bool.show_result_messages)) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog dialog = CommonUtils.createAlertDialog(context, "6", message, null, null, null);
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                            }
                        });
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                });
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Substitutes the colour code into a "{colourcode}" placeholder; for example,
     * "sample?c={colourcode}" with code "A12" becomes "sample?c=A12". The result opens in
     * WebviewActivity under the screen name "GetSample".
     */
    private void getSample(String url, ColorPicker pickedColor) {
        Intent intent = new Intent(getActivity(), WebviewActivity.class);
        if (url.contains("{colourcode}")) {
            url = url.replace("{colourcode}", pickedColor.color_code);
        }
        intent.putExtra("url", url);
        intent.putExtra("screenName", "GetSample");
        startActivity(intent);
    }

}
