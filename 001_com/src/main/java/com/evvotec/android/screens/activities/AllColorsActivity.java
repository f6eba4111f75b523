/*
 * Hosts the all-colours fragment, inflates the all_colors menu and reports the "All Colours"
 * screen name. Back presses go straight to the superclass handler through a private helper.
 */
package com.evvotec.android.screens.activities;

import android.os.Bundle;
import android.view.Menu;

import com.evvotec.android.R;
import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.screens.fragments.AllColorsFragment;
import com.evvotec.android.utils.CommonUtils;

public class AllColorsActivity extends BaseActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addFragment(AllColorsFragment.create(), false);
    }

    @Override public void onResume() {
        // Runs on every resume rather than once in onCreate, so each return to the screen is
        // reported again.
        super.onResume();
        CommonUtils.sendScreenNameToAnalytics(this, "All Colours");
    }

    @Override
    public void onBackPressed() {
        runSuperOnBackPressed();
    }

    private void runSuperOnBackPressed() {
        super.onBackPressed();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.all_colors, menu);
        return super.onCreateOptionsMenu(menu);
    }

}
