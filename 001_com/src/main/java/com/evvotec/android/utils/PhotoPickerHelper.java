/*
 * Lets an activity get a picture from a camera app or from the gallery. The camera path creates an
 * empty MediaStore image entry, saves its URI string in user preferences under the caller's key,
 * and asks the camera to write into it. The gallery path launches an image pick. Both start
 * activities for result with the public request codes, so the host's onActivityResult can tell
 * them apart and read the saved URI back with the same key.
 */
package com.evvotec.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.dialogs.TakePhotoDialogFragment;
import com.evvotec.android.localStorage.UserSharedPreferences;
import com.evvotec.android.screens.common.bean.Message;

import java.util.ArrayList;

public class PhotoPickerHelper {

    /**
     * Request codes for the host's onActivityResult: 2 for gallery picks, 1 for camera captures.
     */
    public static final int REQUEST_CODE_FROM_GALLERY = 2;
    public static final int REQUEST_CODE_TAKE_PHOTO = 1;
    public AlertDialog selectPictureAlert;
    Activity mActivity;
    /**
     * Preference key, set by the constructor, under which takePhoto stores the camera output URI.
     */
    public String KEY_CAMERA_IMAGE_URI;
    private Uri cameraImageUri;

    public PhotoPickerHelper(Activity mActivity, String urlKEY) {
        this.mActivity = mActivity;
        KEY_CAMERA_IMAGE_URI = urlKEY;
    }

    public void selectPicture(FragmentManager parentFragmentManager, TakePhotoDialogFragment.Listener listener) {
        // Passes 0, 0 as the last two create arguments; the choice made in the dialog goes to the
        // given listener.
        TakePhotoDialogFragment.create(listener, mActivity, 0, 0).show(parentFragmentManager, TakePhotoDialogFragment.TAG);
    }

    private void takePhoto() {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "temporary-white-label-photo.jpg");

            // If insert returns null, the toString call below throws and the outer catch records
            // it, so no camera is launched.
            cameraImageUri = mActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            //Save the camera image uri in shared preferences
            UserSharedPreferences.getInstance(mActivity).putString(KEY_CAMERA_IMAGE_URI, cameraImageUri.toString());

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

            //Quality: 0 - for low resolution in MMS 1 - for high resolution in MMS
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

            // If no camera app is present, the exception is only recorded; the MediaStore entry
            // and the saved URI remain.
            try {
                mActivity.startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
            } catch (ActivityNotFoundException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();

            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            ArrayList<Message> arrErr = new ArrayList<>();
            Message msgErr = new Message();
            msgErr.message1 = mActivity.getResources().getString(R.string.alert_opening_camera_error);
            arrErr.add(msgErr);
        }
    }

    private View.OnClickListener onImageSourceClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button b = (Button) v;
            // Matching depends on the array order: index 0 picks from the gallery, 1 takes a
            // photo, 2 only closes; selectPictureAlert must be set before any click.
            String elements[] = mActivity.getResources().getStringArray(R.array.pinpoint_dominant_select_picture_array);
            if (b.getText().toString().equals(elements[1])) {
                takePhoto();
                selectPictureAlert.cancel();
            } else if (b.getText().toString().equals(elements[0])) {
                pickImageFromGallery();
                selectPictureAlert.cancel();
            } else if (b.getText().toString().equals(elements[2])) {
                selectPictureAlert.cancel();
            }
        }
    };

    private void pickImageFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        try {
            // If no app handles the pick, the user sees the camera-error string in a toast.
            mActivity.startActivityForResult(intent, REQUEST_CODE_FROM_GALLERY);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(mActivity, R.string.alert_opening_camera_error, Toast.LENGTH_LONG).show();
        }
    }
}
