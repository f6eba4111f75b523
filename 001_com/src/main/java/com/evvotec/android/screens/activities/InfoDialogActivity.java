package com.evvotec.android.screens.activities;

import android.os.Bundle;

import com.evvotec.android.dialogs.FullscreenDialogFragment;
import com.evvotec.android.dialogs.InfoDialogFragment;
import com.evvotec.android.screens.common.BaseActivity;

/**
 * Shows a help page as a screen of its own: the extras are the info dialog's arguments
 * ("dialog_title_text", "dialog_body_text"). Closing the dialog closes the screen.
 */
public class InfoDialogActivity extends BaseActivity implements FullscreenDialogFragment.OnFullscreenDialogStopped {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addFragment(InfoDialogFragment.create(getIntent().getExtras()), false);
    }

    @Override
    public void dialogStopped() {
        // The dialog also stops when the screen goes to the background; only a dismissed one
        // (being removed) ends the screen.
        if (myMainFragment != null && myMainFragment.isRemoving()) {
            finish();
        }
    }
}
