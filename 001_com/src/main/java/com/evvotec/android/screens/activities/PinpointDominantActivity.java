/*
 * Hosts a PinPointDominantFragment and pauses its colour picking whenever something covers the
 * picture: the navigation drawer, the photo source choice or the info dialog. Pausing is
 * immediate. Resuming after the info dialog is posted 100 ms later through a Handler, and only in
 * PINPOINT mode. Fandeck choices, photo results, cancellations and permission answers are
 * forwarded to the fragment; permission results reach the fragment's take-photo dialog first and
 * this activity's own dialog field second.
 */
package com.evvotec.android.screens.activities;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.evvotec.android.R;
import com.evvotec.android.dialogs.FullscreenDialogFragment;
import com.evvotec.android.dialogs.InfoDialogFragment;
import com.evvotec.android.dialogs.SelectAnotherFandeckFragment;
import com.evvotec.android.dialogs.TakePhotoDialogFragment;
import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.screens.pinpoint_dominant.PinPointDominantFragment;
import com.evvotec.android.utils.CommonUtils;

public class PinpointDominantActivity extends BaseActivity implements SelectAnotherFandeckFragment.FandeckSelectable, TakePhotoDialogFragment.Listener,FullscreenDialogFragment.OnFullscreenDialogStopped {
    /**
     * Request codes matched in onRequestPermissionsResult, so requests must use these values: 2
     * and 4 lead to takePhoto, and 3 to picking from the gallery.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_2 = 2;
    private static final int PERMISSION_READ_EXTERNAL_STORAGE_3 = 3;
    private static final int PERMISSION_CAMERA_4 = 4;
    /**
     * Fallback for permission results when the fragment holds no take-photo dialog.
     */
    private TakePhotoDialogFragment takePhotoDialogFragment;

    PinPointDominantFragment pinPointDominantFragment;
    /**
     * Tag under which the fragment is added in onCreate.
     */
    public String TAG=PinpointDominantActivity.class.getSimpleName();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is stored before the drawer listener is attached, so the listener's calls
        // on it always have a target.
        pinPointDominantFragment =  PinPointDominantFragment.create(this);
        addFragment(pinPointDominantFragment,false, TAG);

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // If the layout has no drawer, no listener is added and drawer moves never pause colour
        // picking.
        if (drawerLayout != null) {
            drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    pinPointDominantFragment.pauseColorPick();
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    pinPointDominantFragment.resumeColorPick();
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                    // While the drawer settles toward open or closed, picking is paused only if
                    // the picker is showing; onDrawerClosed resumes it afterwards.
                    if (newState == DrawerLayout.STATE_SETTLING) {
                        if (pinPointDominantFragment.getColorPickController().getPickerVisibility()) {
                            pinPointDominantFragment.pauseColorPick();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        CommonUtils.sendScreenNameToAnalytics(this, "Colour From Photo");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.take_photo, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Both items pause picking first, so it stays paused while the photo choice or the info
        // dialog is up.
        if (id == R.id.take_photo) {
            pinPointDominantFragment.pauseColorPick();
            pinPointDominantFragment.selectPictureFrom();
        } else if (id == R.id.info) {
            pinPointDominantFragment.pauseColorPick();
            FullscreenDialogFragment infoFragment = InfoDialogFragment.create(getString(R.string.take_photo_info_title), "pinpoint_dominant_startup", new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Picking resumes only when the info dialog is dismissed.
                    resumeColorPicker();
                }
            });
            showFullScreenDialog(infoFragment);
        }

        // Every item falls through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    private void resumeColorPicker(){
        // Picking resumes only in PINPOINT mode; in other modes it stays paused. The 100 ms post
        // runs the resume on a later pass of the main loop, after the dismiss callback has
        // returned.
        if (PinPointDominantFragment.mCurrentMode == PinPointDominantFragment.PinPointMode.PINPOINT) {
            handler.postDelayed(resumeColorPickDelayed, 100);
        }
    }

    @Override
    public void onFandeckSelected(int fandeckId, String fandeckName) {
        pinPointDominantFragment.fandeckSelected(fandeckId,fandeckName);
    }
    /**
     * Field initializers run when the activity is constructed, so this handler is bound to the
     * constructing thread's looper and exists before any menu callback posts to it, even though it
     * is declared after its first use.
     */
    private Handler handler = new Handler();
    private Runnable resumeColorPickDelayed = new Runnable() {
        @Override
        public void run() {
            pinPointDominantFragment.resumeColorPick();
        }
    };

    @Override
    public void onPhotoAvailable(Uri photoUri) {
        pinPointDominantFragment.onPhotoAvailable(photoUri);
    }

    @Override
    public void onPhotoAvailable(Bitmap photo) {
        pinPointDominantFragment.onPhotoAvailable(photo);
    }

    @Override
    public void resultCanceled() {

        pinPointDominantFragment.resultCanceled();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each branch reads only the first grant result, and an empty or denied result shows a
        // toast. When permission is granted, the fragment's take-photo dialog is used first, then
        // this activity's field, and otherwise an error toast is shown.
        if (requestCode == PERMISSION_WRITE_EXTERNAL_STORAGE_2) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pinPointDominantFragment != null && pinPointDominantFragment.takePhotoDialogFragment != null) {
                    pinPointDominantFragment.takePhotoDialogFragment.takePhoto();
                } else if (this.takePhotoDialogFragment != null) {
                    takePhotoDialogFragment.takePhoto();
                } else {
                    Toast.makeText(this, getString(R.string.alert_opening_camera_error), Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, getString(R.string.no_permission_granted), Toast.LENGTH_LONG).show();

            }

        }
        if (requestCode == PERMISSION_READ_EXTERNAL_STORAGE_3) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pinPointDominantFragment != null && pinPointDominantFragment.takePhotoDialogFragment != null) {
                    pinPointDominantFragment.takePhotoDialogFragment.pickImageFromGallery();
                } else if (this.takePhotoDialogFragment != null) {
                    takePhotoDialogFragment.pickImageFromGallery();
                } else {
                    Toast.makeText(this, getString(R.string.alert_opening_camera_error), Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, getString(R.string.no_permission_granted), Toast.LENGTH_LONG).show();

            }

        }
        // Handled the same as code 2: a granted camera request ends in takePhoto.
        if (requestCode == PERMISSION_CAMERA_4) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pinPointDominantFragment != null && pinPointDominantFragment.takePhotoDialogFragment != null) {
                    pinPointDominantFragment.takePhotoDialogFragment.takePhoto();
                } else if (this.takePhotoDialogFragment != null) {
                    takePhotoDialogFragment.takePhoto();
                } else {
                    Toast.makeText(this, getString(R.string.alert_opening_camera_error), Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, getString(R.string.no_permission_granted), Toast.LENGTH_LONG).show();

            }

        }

    }

    @Override
    public void dialogStopped() {
    }
}
