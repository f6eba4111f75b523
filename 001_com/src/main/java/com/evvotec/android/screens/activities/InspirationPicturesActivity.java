/*
 * Hosts the inspiration pictures screen: onCreate adds the fragment from
 * InspirationPicturesFragment.create, onResume reports the screen name "Inspiration" to analytics
 * each time the activity comes back to the foreground, and the options menu from
 * R.menu.inspiration opens a full-screen help dialog.
 */
package com.evvotec.android.screens.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.evvotec.android.R;
import com.evvotec.android.dialogs.InfoDialogFragment;
import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.screens.inspiration.InspirationPicturesFragment;
import com.evvotec.android.utils.CommonUtils;

public class InspirationPicturesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addFragment(InspirationPicturesFragment.create(this), false);
    }

    @Override
    public void onResume() {
        super.onResume();

        CommonUtils.sendScreenNameToAnalytics(this, "Inspiration");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.inspiration, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Only the info item gets its own handling here; every item, info included, is still
        // passed on to the superclass.
        if (id == R.id.info)
        {
            showFullScreenDialog(InfoDialogFragment.create(getString(R.string.inspiration_help_info_title), "inspiration"));
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back handling goes straight to the superclass through runSuperOnBackPressed.
     */
    @Override
    public void onBackPressed() {
        runSuperOnBackPressed();
    }

    private void runSuperOnBackPressed() {
        super.onBackPressed();
    }
}
