/*
 * Hosts the colour-details fragment and keeps it in a field so that a storage-permission result
 * can reach it. It reports the "Colour Detail" screen name on each resume, and its info menu item
 * opens a full-screen info dialog keyed "color_detail". A granted write permission calls share_2
 * on the fragment, and a denial shows a toast.
 */
package com.evvotec.android.screens.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.evvotec.android.R;
import com.evvotec.android.dialogs.InfoDialogFragment;
import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.screens.fragments.ColorDetailsFragment;
import com.evvotec.android.utils.CommonUtils;

public class ColorDetailsActivity extends BaseActivity {

    /**
     * Public key for callers to use with intent extras; nothing in this class reads it.
     */
    public static final String COLOR_PICKER_EXTRA = "COLOR_PICKER_EXTRA";

    private ColorDetailsFragment colorDetailsFragment;
    /**
     * Request code 1 here, matched only against this activity's own permission results.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        colorDetailsFragment = ColorDetailsFragment.create(this);
        addFragment(colorDetailsFragment, false);
    }

    @Override public void onResume() {
        super.onResume();

        CommonUtils.sendScreenNameToAnalytics(this, "Colour Detail");
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.color_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.info) {
            final InfoDialogFragment infoDialogFragment = InfoDialogFragment.create(getString(R.string.color_detail_info_title), "color_detail");
            showFullScreenDialog(infoDialogFragment);
        }

        // The superclass handler still runs after the info dialog is shown.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults means the request was cancelled and is handled as a denial.
        if(requestCode == PERMISSION_WRITE_EXTERNAL_STORAGE){
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                colorDetailsFragment.share_2();
            }
            else {
                Toast.makeText(this,getString(R.string.no_permission_granted),Toast.LENGTH_LONG).show();
            }
        }
    }
}
