/*
 * Hosts a PaintFragment and routes user actions to it: menu items, photo results from
 * TakePhotoDialogFragment and runtime permission answers all end in calls on that fragment. A back
 * press first closes any open info or take-photo dialog. Otherwise, when the fragment holds an
 * edited, unsaved image, a confirmation dialog is shown, and the back step runs only if the user
 * accepts. The doContinue flag carries that choice from the dialog's button handler to its dismiss
 * handler and is cleared each time it is read.
 */
package com.evvotec.android.screens.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.evvotec.android.R;
import com.evvotec.android.dialogs.FullscreenDialogFragment;
import com.evvotec.android.dialogs.InfoDialogFragment;
import com.evvotec.android.dialogs.TakePhotoDialogFragment;
import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.screens.fragments.PaintFragment;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.utils.FragmentUtil;

public class PaintActivity extends BaseActivity implements TakePhotoDialogFragment.Listener, FullscreenDialogFragment.OnFullscreenDialogStopped {

    /**
     * Fallback target for permission results when the fragment has no take-photo dialog of its
     * own; onRequestPermissionsResult checks it second.
     */
    public TakePhotoDialogFragment takePhotoDialogFragment;
    /**
     * Request codes matched in onRequestPermissionsResult, so a permission request must use the
     * same value for its result to reach the right branch. Code 1 leads to sharing, 2 and 4 to
     * taking a photo, and 3 to picking from the gallery.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 1;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_2 = 2;
    private static final int PERMISSION_READ_EXTERNAL_STORAGE_3 = 3;
    private static final int PERMISSION_CAMERA_4 = 4;

    private PaintFragment paintFragment;
    /**
     * Tag under which the paint fragment is added in onCreate.
     */
    public String TAG = PaintActivity.class.getSimpleName();
    /**
     * Written by the confirm dialog's buttons and consumed by getDoContinue in the dismiss
     * listeners; false means the pending action is dropped.
     */
    private boolean doContinue = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is created and stored before it is added, so every later callback that
        // forwards to paintFragment has a target.
        if (savedInstanceState != null) {
            paintFragment = (PaintFragment) getSupportFragmentManager().findFragmentByTag(TAG);
        }
        if (paintFragment == null) {
            paintFragment =  PaintFragment.create(this);
            addFragment(paintFragment,false, TAG);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        CommonUtils.sendScreenNameToAnalytics(this, "Paint Your Picture");
    }

    @Override
    public void onBackPressed() {
        // An open info or take-photo dialog absorbs the back press: it is dismissed and the
        // activity stays.
        if (FragmentUtil.exist(getSupportFragmentManager(), InfoDialogFragment.TAG) || FragmentUtil.exist(getSupportFragmentManager(), TakePhotoDialogFragment.TAG)) {
            Fragment fragment = null;
            if (FragmentUtil.exist(getSupportFragmentManager(), InfoDialogFragment.TAG))
                fragment = getSupportFragmentManager().findFragmentByTag(InfoDialogFragment.TAG);
            // This is checked after the info dialog, so if both are present the take-photo dialog
            // is the one dismissed. Either fragment is cast to FullscreenDialogFragment, so
            // whatever is stored under these tags must be one.
            if (FragmentUtil.exist(getSupportFragmentManager(), TakePhotoDialogFragment.TAG))
                fragment = getSupportFragmentManager().findFragmentByTag(TakePhotoDialogFragment.TAG);
            if (fragment != null)
                ((FullscreenDialogFragment) fragment).dismiss();
        } else {
            // Unsaved edits bring up the confirm dialog instead of leaving at once; the real back
            // step then runs from that dialog's dismiss listener.
            if (needShareImage()) {
                createNeedShareDialogForBackPress();
            } else {
                runSuperOnBackPressed();
            }
        }
    }

    /**
     * Gives the anonymous dismiss listener a way to reach the superclass back handling, which it
     * cannot call directly.
     */
    private void runSuperOnBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.paint, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Choosing a photo returns false, asking first when an edited picture is unshared; the
        // info item shows the paint-room info dialog and returns the superclass result.
        if (id == R.id.takePhoto) {
            if (needShareImage()) {
                createNeedShareDialogForOptionsItem(item);
            } else {
                paintFragment.onClickChoosePhoto();
            }
        }else if(id==R.id.info){
            FullscreenDialogFragment infoFragment = InfoDialogFragment.create(getString(R.string.paint_room_info_title), "paint_room", new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
            showFullScreenDialog(infoFragment);
            return super.onOptionsItemSelected(item);
        }
        return false;
    }


    /**
     * Handles menu items the same way as onOptionsItemSelected, but the info item uses the
     * take-photo info text and every item returns the superclass result. It runs from the confirm
     * dialog's dismiss listener once the user has agreed to continue.
     */
    private boolean continueOnOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.takePhoto) {
            paintFragment.onClickChoosePhoto();
        }else if(id==R.id.info){
            FullscreenDialogFragment infoFragment = InfoDialogFragment.create(getString(R.string.take_photo_info_title), "pinpoint_dominant_startup", new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
            showFullScreenDialog(infoFragment);

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Offers to share before a menu choice is acted on. Accepting marks the image saved, so
     * needShareImage turns false, then replays the menu item last clicked. Declining only closes
     * the drawer if it is open.
     */
    public void showShareImageDialog()
    {
        View inflaterView = LayoutInflater.from(this).inflate(R.layout.dialog_share_image, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(inflaterView).create();
        Button positiveButton=(Button)inflaterView.findViewById(R.id.dialog_positive_btn);
        Button negativeButton=(Button)inflaterView.findViewById(R.id.dialog_negative_btn);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paintFragment.setIsSaved(true);
                long item=getMenu().getLastClickedMenuItem();
                getMenu().onMenuItemClick(item);
                dialog.dismiss();
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawers();
                }
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * True only when the fragment exists, holds an image, that image was changed and it has not
     * been marked saved. If any one of these fails, back navigation proceeds without asking.
     */
    public boolean needShareImage() {
        return paintFragment != null && paintFragment.hasImage() && paintFragment.isImageChanged() && !paintFragment.isSaved();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each branch reads only the first grant result. An empty array, as when the request is
        // interrupted, counts as a denial and shows a toast.
        switch (requestCode) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.paintFragment.onClickShare();

                } else {
                    Toast.makeText(this, getString(R.string.no_permission_granted), Toast.LENGTH_LONG).show();

                }
                break;
            }
        }


        if (requestCode == PERMISSION_WRITE_EXTERNAL_STORAGE_2) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The fragment's own take-photo dialog is preferred, and the activity field is the
                // fallback; with neither, an error toast is shown.
                if (paintFragment != null && paintFragment.takePhotoDialogFragment != null) {
                    paintFragment.takePhotoDialogFragment.takePhoto();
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
                if (paintFragment != null && paintFragment.takePhotoDialogFragment != null) {
                    paintFragment.takePhotoDialogFragment.pickImageFromGallery();
                } else if (this.takePhotoDialogFragment != null) {
                    takePhotoDialogFragment.pickImageFromGallery();
                } else {
                    Toast.makeText(this, getString(R.string.alert_opening_camera_error), Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, getString(R.string.no_permission_granted), Toast.LENGTH_LONG).show();

            }

        }
        // Handled the same as code 2: a granted camera request also ends in takePhoto.
        if (requestCode == PERMISSION_CAMERA_4) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (paintFragment != null && paintFragment.takePhotoDialogFragment != null) {
                    paintFragment.takePhotoDialogFragment.takePhoto();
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
    public void onPhotoAvailable(Uri photoUri) {
        Log.i("SpaApp", "PaintActivity onPhotoAvailable Uri " + photoUri);

        paintFragment.onPhotoAvailable(photoUri);

    }

    @Override
    public void onPhotoAvailable(Bitmap photo) {
        // Logs whether the bitmap is null, not the bitmap itself.
        Log.i("SpaApp", "PaintActivity onPhotoAvailable Bitmap " + (photo == null));

        paintFragment.onPhotoAvailable(photo);


    }

    @Override
    public void resultCanceled() {
        paintFragment.resultCanceled();
    }


    /**
     * Shows the confirm dialog and returns it so each caller can attach its own dismiss listener.
     * Both buttons write doContinue. Because back and outside touches cannot cancel the dialog, it
     * closes only through a button, and the dismiss listener sees that choice.
     */
    private AlertDialog showNeedShareDialog() {
        AlertDialog alertDialog = CommonUtils.createAlertDialog(this, null, getString(R.string.alert_color_replace_menu_open), getString(R.string.button_ok), getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == Dialog.BUTTON_POSITIVE) {
                    setDoContinue(true);
                }
                if (which == Dialog.BUTTON_NEGATIVE) {
                    setDoContinue(false);
                }
            }
        });

        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        return alertDialog;
    }

    private void createNeedShareDialogForBackPress() {
        showNeedShareDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // getDoContinue clears the flag as it reads it, so a later dialog starts from
                // false. On acceptance the activity finishes and the superclass back step runs.
                if (getDoContinue()) {
                    finish();
                    runSuperOnBackPressed();
                }
            }
        });
    }

    private void createNeedShareDialogForOptionsItem(final MenuItem item) {
        showNeedShareDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (getDoContinue()) {
                    continueOnOptionsItemSelected(item);
                }
            }
        });
    }

    /**
     * Read-and-reset: returns the stored choice and sets it back to false, so each dialog decision
     * is used at most once.
     */
    private boolean getDoContinue() {
        boolean doContinue = this.doContinue;
        setDoContinue(false);
        return doContinue;
    }

    private void setDoContinue(boolean value) {
        this.doContinue = value;
    }

    @Override
    public void dialogStopped() {
    }

}
