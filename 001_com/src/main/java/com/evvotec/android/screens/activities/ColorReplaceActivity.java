/*
 * Hosts the ColorReplaceFragment and hands it the photos chosen in the take-photo dialog: a
 * bitmap is saved to a file whose path becomes the screen's stored image, which the controller
 * then loads; a Uri goes through the controller's gallery path. Permission answers for the
 * dialog's camera (2 and 4) and gallery (3) requests are forwarded to the open dialog.
 */
package com.evvotec.android.screens.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.dialogs.TakePhotoDialogFragment;
import com.evvotec.android.localStorage.UserSharedPreferences;
import com.evvotec.android.screens.colorreplace.ColorReplaceFragment;
import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.utils.CommonUtils;

import java.io.IOException;

public class ColorReplaceActivity extends BaseActivity implements TakePhotoDialogFragment.Listener {

    /**
     * Request codes coming back through onRequestPermissionsResult: 2 and 4 lead to takePhoto on
     * the open dialog, and 3 leads to pickImageFromGallery.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_2 = 2;
    private static final int PERMISSION_READ_EXTERNAL_STORAGE_3 = 3;
    private static final int PERMISSION_CAMERA_4 = 4;

    /**
     * Kept so the photo callbacks can reach the fragment's controller. It is set once in onCreate.
     */
    private ColorReplaceFragment colorReplaceFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        colorReplaceFragment = new ColorReplaceFragment();
        addFragment(colorReplaceFragment, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent on every resume, so returning to the screen counts as a new view.
        CommonUtils.sendScreenNameToAnalytics(this, "Colour Replace");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes are left to the base class call above.
        if (requestCode != PERMISSION_WRITE_EXTERNAL_STORAGE_2 && requestCode != PERMISSION_READ_EXTERNAL_STORAGE_3
                && requestCode != PERMISSION_CAMERA_4) {
            return;
        }
        // An empty result array (an interrupted request) counts as a denial. Only the first
        // permission's answer is checked.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, getString(R.string.no_permission_granted), Toast.LENGTH_LONG).show();
            return;
        }
        // The dialog is found by its tag. If it is no longer shown, the granted permission cannot
        // be used and an error toast appears instead.
        Fragment dialog = getSupportFragmentManager().findFragmentByTag(TakePhotoDialogFragment.TAG);
        if (!(dialog instanceof TakePhotoDialogFragment)) {
            Toast.makeText(this, getString(R.string.alert_opening_camera_error), Toast.LENGTH_LONG).show();
        } else if (requestCode == PERMISSION_READ_EXTERNAL_STORAGE_3) {
            ((TakePhotoDialogFragment) dialog).pickImageFromGallery();
        } else {
            ((TakePhotoDialogFragment) dialog).takePhoto();
        }
    }

    @Override
    public void onPhotoAvailable(Bitmap photo) {
        // The controller may not exist yet, and in that case the photo is dropped.
        if (photo == null || colorReplaceFragment.mColorReplaceFragmentController == null) {
            return;
        }
        // The file name is fixed, so each new photo overwrites the previous one.
        String path = getFilesDir() + "/palette_images/picked_photo.jpg";
        try {
            CommonUtils.saveBitmapToFile(this, photo, path);
            // The path is stored only after the file has been written, so the controller never
            // reads a path whose save failed.
            UserSharedPreferences.getInstance(this).putString(UserSharedPreferences.KEY_COLOR_REPLACE_IMAGE_URI, path);
            colorReplaceFragment.mColorReplaceFragmentController.loadImageIfAvailable();
        } catch (IOException e) {
            // A failed save is reported to Crashlytics, and the user is asked to choose a picture
            // again.
            FirebaseCrashlytics.getInstance().recordException(e);
            colorReplaceFragment.mColorReplaceFragmentController.selectPictureAgainAlert();
        }
    }

    @Override
    public void onPhotoAvailable(Uri photoUri) {
        if (photoUri != null && colorReplaceFragment.mColorReplaceFragmentController != null) {
            // The Uri is wrapped in an Intent with RESULT_OK, so it takes the same path as a
            // gallery activity result.
            colorReplaceFragment.mColorReplaceFragmentController.getResultFromPickImageFromGallery(Activity.RESULT_OK, new Intent().setData(photoUri));
        }
    }

    @Override
    public void resultCanceled() {
    }
}
