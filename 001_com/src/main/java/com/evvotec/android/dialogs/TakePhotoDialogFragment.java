/*
 * Shows a full-screen dialog that gets one image, either by capturing a photo with the camera into
 * a new MediaStore entry or by picking one from the gallery, and hands it to a Listener as a
 * scaled Bitmap. Each button first checks runtime permissions; if one is missing it requests it
 * and returns, so the user has to tap again once it is granted. A result travels onActivityResult
 * → showTakePhotoAlert → handleTakePhotoResult → getResultFromTakePhoto or
 * getResultFromPickImageFromGallery → showCameraUriAlert or showPickAlert → continueToRun_2 or
 * continueToRun_3 → createBitmapFromUri → Listener.onPhotoAvailable(Bitmap). Each show*Alert step
 * can stop on a diagnostic alert and goes on only once that alert is dismissed. Context and view
 * size are static, so every instance shares them, and create overwrites them.
 */
package com.evvotec.android.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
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
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.localStorage.UserSharedPreferences;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.utils.ImageLoader;

import java.io.IOException;

public class TakePhotoDialogFragment extends FullscreenDialogFragment implements View.OnClickListener {

    public final static String TAG = "TakePhotoDialogFragment";

    private static DialogInterface.OnDismissListener mOnDismissListener;
    /**
     * Shared by every instance. It is set by create, or in onAttach when it is null, and onDestroy
     * clears it only when it is this fragment's own activity. Every permission check and toast
     * uses it, and requestPermissions casts it to Activity.
     */
    private static Context context;
    /**
     * Upper bounds for the delivered bitmap. They are read when the delayed decode runs, not when
     * it is posted, so a later create call also changes the size used by a decode that is still
     * pending.
     */
    private static int viewHeight, viewWidth;

    /**
     * Main-thread handler built in onViewCreated; createBitmapFromUri posts through it, so a
     * result cannot be turned into a bitmap before the view exists.
     */
    private Handler mHandler;
    /**
     * Request codes go to Activity.requestPermissions, so the grant result reaches the activity's
     * onRequestPermissionsResult, not this fragment.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 2;
    private static final int PERMISSION_READ_EXTERNAL_STORAGE = 3;
    private static final int PERMISSION_CAMERA = 4;

    /**
     * Gates every Log.i call in this class; while it is false nothing is logged.
     */
    private static boolean showLog = false;
    /**
     * startCameraIntent writes the capture target under this key before launching the camera, and
     * getResultFromTakePhoto reads it back instead of using cameraImageUri.
     */
    private static final String KEY_CAMERA_IMAGE_URI = UserSharedPreferences.KEY_PINPOINT_DOMINANT_CAMERA_IMAGE_URI;
    /**
     * Set only by startCameraIntent. The cancel paths delete the MediaStore row it points to, and
     * they check it for null first only in handleTakePhotoResult.
     */
    private Uri cameraImageUri;
    /**
     * Comes from create, or from the hosting context in onAttach when that context implements
     * Listener.
     */
    private Listener listener;

    /**
     * onPhotoAvailable(Bitmap) gets the scaled image, or null when decoding fails. resultCanceled
     * is called from the close button and from every onDestroy.
     */
    public interface Listener {
        void onPhotoAvailable(Bitmap bitmap);
        void onPhotoAvailable(Uri fileUri);
        void resultCanceled();
    }

    public static TakePhotoDialogFragment create(Listener listener, Context c, int vHeight, int vWidth)  {
        return create(listener, c, vHeight, vWidth, null);
    }

    /**
     * The statics are written before the instance exists, so the most recent call decides context
     * and view size for all instances; only the listener belongs to this one instance.
     */
    public static TakePhotoDialogFragment create(Listener listener, Context c, int vHeight, int vWidth, DialogInterface.OnDismissListener onDismissListener)  {
        context = c;
        mOnDismissListener = onDismissListener;
        viewHeight = vHeight;
        viewWidth = vWidth;
        TakePhotoDialogFragment dialog = new TakePhotoDialogFragment();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dlg_take_photo;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mHandler = new Handler(Looper.getMainLooper());

        // Both each button and its surrounding layout route to onClick, so a tap anywhere in a row
        // starts the same action.
        view.findViewById(R.id.closeButton).setOnClickListener(this);
        view.findViewById(R.id.takePhotoButton).setOnClickListener(this);
        view.findViewById(R.id.chooseFromAlbumButton).setOnClickListener(this);

        view.findViewById(R.id.layoutTakePhoto).setOnClickListener(this);
        view.findViewById(R.id.layoutChooseFromAlbum).setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs on every destruction, including after a photo was delivered, so listeners can see
        // resultCanceled following onPhotoAvailable.
        resultCanceled();
        dismiss();
        mOnDismissListener = null;
        // Clearing only when the context is this activity keeps a context that create stored for
        // another screen.
        if (context == getActivity()) {
            context = null;
        }
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        // A context already stored by create is kept; the attached one fills in only after
        // onDestroy has cleared the field.
        if (context == null) {
            context = c;
        }
        // A dialog that Android recreates with its screen has no listener; the screens that show it
        // are the listeners, or hand the results on to their own.
        if (listener == null && c instanceof Listener) {
            listener = (Listener) c;
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.closeButton) {
            resultCanceled();
            dismiss();
        } else if (id == R.id.layoutTakePhoto || id == R.id.takePhotoButton) {
            takePhoto();
        } else if (id == R.id.layoutChooseFromAlbum || id == R.id.chooseFromAlbumButton) {
            pickImageFromGallery();
        }
    }

    /**
     * On API 23 and later, when both permissions are missing, only CAMERA is requested on this tap
     * and WRITE_EXTERNAL_STORAGE on a later one, so a first-time user may need three taps before
     * the camera opens. Below API 23 the camera starts at once.
     */
    public void takePhoto() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context != null && (context.checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {

                if (context.checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ((Activity) context).requestPermissions(new String[]{android.Manifest.permission.CAMERA}, PERMISSION_CAMERA);
                } else if (context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ((Activity) context).requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE_EXTERNAL_STORAGE);
                }
                return;
            }
        }
        startCameraIntent();
    }

    /**
     * An empty image row is inserted first so the camera app writes its output into that Uri. If
     * insert returns null, toString throws and the outer catch shows the error toast without
     * launching anything.
     */
    private void startCameraIntent() {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, "temporary-white-label-photo.jpg");
            cameraImageUri = context.getContentResolver().insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // Saved before launch so that the result step can find the target through preferences.
            UserSharedPreferences.getInstance(context).putString(KEY_CAMERA_IMAGE_URI, cameraImageUri.toString());

            final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            takePictureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

            try {
                // request code for the camera
                startActivityForResult(takePictureIntent, 256);
            }
            catch (ActivityNotFoundException e) {
                // With no camera app present, the empty row inserted above is deleted so it does
                // not stay in the media store.
                FirebaseCrashlytics.getInstance().recordException(e);
                context.getContentResolver().delete(cameraImageUri, null, null);
                Toast.makeText(context, R.string.alert_opening_camera_error, Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(context, R.string.alert_opening_camera_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same pattern as takePhoto, with only read-storage permission; a missing grant is requested
     * and this tap starts nothing.
     */
    public void pickImageFromGallery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context != null && context.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (context.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ((Activity) context).requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_READ_EXTERNAL_STORAGE);
                }
                return;
            }
        }
        startGalleryIntent();
    }

    private void startGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            // request code for the gallery
            startActivityForResult(intent, 257);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(context, R.string.alert_opening_camera_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Every result passes through the alert step with a message of request code, result code
        // and whether the intent is null; for example, a camera success with no data intent gives
        // "1 - 256 -1 true", since RESULT_OK is -1.
        showTakePhotoAlert("1 - " + requestCode + " " + resultCode + " " + (intent == null), requestCode, resultCode, intent);
    }

    private void handleTakePhotoResult(final int requestCode, final int resultCode, final Intent intent) {
        // Any code other than RESULT_CANCELED counts as a result here; codes other than RESULT_OK
        // are later dropped by continueToRun_2 and continueToRun_3 without a callback.
        if (resultCode != Activity.RESULT_CANCELED) {
            super.onActivityResult(requestCode, resultCode, intent);
            // get the taken photo
            if (requestCode == 256) {
                getResultFromTakePhoto(resultCode);
            }
            // get picked photo
            else if (requestCode == 257) {
                if (intent != null) {
                    getResultFromPickImageFromGallery(resultCode, intent);
                } else {
                    Toast.makeText(context, R.string.alert_opening_camera_error, Toast.LENGTH_LONG).show();
                }
            }
        }
        else {
            if (showLog) Log.i("SpaApp", "TakeDialogFragment continueToRun_1 delete photo " + cameraImageUri);
            // Only a cancelled camera request deletes its pre-inserted row; a cancelled gallery
            // pick needs no cleanup and does not notify the listener here.
            if (requestCode == 256 && context != null && cameraImageUri != null) {
                try {
                    if (context != null) {
                        context.getContentResolver().delete(cameraImageUri, null, null);
                    }
                }
                catch (Exception e) {
                    if (showLog) Log.i("SpaApp", "TakeDialogFragment continueToRun_1 delete photo Exception ignored!; " + e, e);
                }
            }
        }
    }

    private void getResultFromTakePhoto(int resultCode) {
        // The Uri comes from preferences, so this works even when cameraImageUri is null in this
        // instance. The message shows the result code, the Uri or null, and whether the listener
        // is missing.
        String cameraImageUriString = UserSharedPreferences.getInstance(context).getString(KEY_CAMERA_IMAGE_URI);
        if (cameraImageUriString == null) {
            showCameraUriAlert("2a - " + resultCode + " " + (cameraImageUriString == null) + " " + (listener == null), resultCode, cameraImageUriString);
        }
        else {
            showCameraUriAlert("3a - " + resultCode + " " + cameraImageUriString + " " + (listener == null), resultCode, cameraImageUriString);
        }
    }

    /**
     * A null Uri string ends the chain without any callback. A RESULT_CANCELED code deletes the
     * row held in cameraImageUri, while RESULT_OK decodes the Uri from the argument, and only when
     * a listener exists.
     */
    public void continueToRun_2(final int resultCode, String cameraImageUriString) {
        if (cameraImageUriString == null) {
            return;
        }

        if (resultCode == Activity.RESULT_CANCELED) {
            if (showLog) Log.i("SpaApp", "TakeDialogFragment continueToRun_2 : we don't have to check on resultCode " + resultCode);
            if (showLog) Log.i("SpaApp", "TakeDialogFragment continueToRun_2 delete photo " + cameraImageUri);
            try {
                if (context != null) {
                    context.getContentResolver().delete(cameraImageUri, null, null);
                }
            }
            catch (Exception e) {
                if (showLog) Log.i("SpaApp", "TakeDialogFragment continueToRun_2 delete photo Exception ignored!; " + e, e);
            }
        }
        if (resultCode == Activity.RESULT_OK) {
            if (showLog) Log.i("SpaApp", "TakeDialogFragment continueToRun_2 : we don't have to check on resultCode " + resultCode);
            if (listener != null) {
                createBitmapFromUri(Uri.parse(cameraImageUriString));
            }
        }
    }

    private void getResultFromPickImageFromGallery(int resultCode, Intent intent) {
        if (intent == null) {
            showPickAlert("2b - " + resultCode + " " + (intent == null) + " " + (listener == null), resultCode, intent);
        }
        else {
            // The message carries the picked Uri so that the diagnostic alert shows what the
            // gallery returned.
            showPickAlert("3b - " + resultCode + " " + intent.getData() + " " + (listener == null), resultCode, intent);
        }
    }

    /**
     * Needs a non-null intent when the code is RESULT_OK. A null getData() is passed on, and
     * createBitmapFromUri drops it silently.
     */
    public void continueToRun_3(final int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            if (showLog) Log.i("SpaApp", "TakeDialogFragment continueToRun_3 : we don't have to check on resultCode " + resultCode);
            if (listener != null) {
                createBitmapFromUri(intent.getData());
            }
        }
    }

    private void resultCanceled() {
        if (listener != null) {
            listener.resultCanceled();
        }
    }

    /**
     * Shared pattern of the three show*Alert methods: when context exists and the
     * show_result_messages resource is true, a diagnostic alert is shown and the next step runs
     * from its onDismiss; otherwise the next step runs at once. An exception is recorded and
     * swallowed, which ends the chain with no listener callback.
     */
    private void showTakePhotoAlert(String message, final int requestCode, final int resultCode, final Intent intent) {
        try {
            if (context != null && context.getResources().getBoolean(R.bool.show_result_messages)) {
                AlertDialog alertDialog = CommonUtils.createAlertDialog(context, "1", message, null, null, null);
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        handleTakePhotoResult(requestCode, resultCode, intent);
                    }
                });
                // Back key and outside touches cannot cancel the alert, so the result stays on
                // hold until it is dismissed some other way.
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
            else {
                handleTakePhotoResult(requestCode, resultCode, intent);
            }
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            if (showLog) Log.i("SpaApp", TAG + " catch Exception " + e, e);
        }
    }

    private void showCameraUriAlert(String message, final int resultCode, final String cameraImageUriString) {
        try {
            if (context != null && context.getResources().getBoolean(R.bool.show_result_messages)) {
                // The title names both message variants because the same alert serves the null-Uri
                // (2a) and found-Uri (3a) cases.
                AlertDialog alertDialog = CommonUtils.createAlertDialog(context, "2a or 3a", message, null, null, null);
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        continueToRun_2(resultCode, cameraImageUriString);
                    }
                });
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
            else {
                continueToRun_2(resultCode, cameraImageUriString);
            }
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void showPickAlert(String message, final int resultCode, final Intent intent) {
        try {
            if (context != null && context.getResources().getBoolean(R.bool.show_result_messages)) {
                // Same as the camera alert, for the gallery's null-intent (2b) and found-intent
                // (3b) cases.
                AlertDialog alertDialog = CommonUtils.createAlertDialog(context, "2b or 3b", message, null, null, null);
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        continueToRun_3(resultCode, intent);
                    }
                });
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
            else {
                continueToRun_3(resultCode, intent);
            }
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * A null Uri or context means no callback at all. Otherwise decoding starts after a 100 ms
     * delay on the main thread, runs in an AsyncTask off the main thread, and delivers on the main
     * thread in onPostExecute.
     */
    private void createBitmapFromUri(final Uri uri) {
        if (uri != null && context != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final int maxWidth = viewWidth;
                    final int maxHeight = viewHeight;
                    (new AsyncTask<Uri, Void, Bitmap>() {
                        @Override
                        protected Bitmap doInBackground(Uri... uris) {
                            Bitmap originalBitmap = null;
                            try {
                                // The loader receives the same bounds, so the decoded bitmap may
                                // already be sampled down before the exact scaling below.
                                originalBitmap = ImageLoader.decodeSampledBitmapFromResource(context, uri, maxWidth, maxHeight);

                                int width = originalBitmap.getWidth();
                                int height = originalBitmap.getHeight();

                                double scaleW = (double)maxWidth / (double)width;
                                double scaleH = (double)maxHeight / (double)height;

                                // only shrink, never enlarge; a caller that gives no view size (0) gets
                                // the photo as decoded
                                double scale = maxWidth > 0 && maxHeight > 0 ? Math.min(1.0, Math.min(scaleW, scaleH)) : 1.0;

                                // The cast truncates, so a side can come out one pixel below the
                                // exact product.
                                int newWidth = (int)((double)width * scale);
                                int newHeight = (int)((double)height * scale);

                                return Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
                            }
                            catch (OutOfMemoryError err) {
                                FirebaseCrashlytics.getInstance().recordException(err);
                                CommonUtils.showOutOfMemoryToast(context);
                            } catch (IOException e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Bitmap bitmap) {
                            // Called on the main thread; the listener was non-null when the decode
                            // was posted.
                            listener.onPhotoAvailable(bitmap);
                            // Dismissing here ends the fragment; its onDestroy then reports
                            // resultCanceled as documented there.
                            dismiss();
                        }
                    }).execute(uri);
                }
            }, 100);
        }
    }

}
