/*
 * Hosts the ContactFragment (contact details, social links, privacy policy).
 */
package com.evvotec.android.screens.activities;

import android.os.Bundle;

import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.screens.fragments.ContactFragment;
import com.evvotec.android.utils.CommonUtils;

public class ContactActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is built with this activity as its context.
        addFragment(ContactFragment.create(this), false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reported on every resume, so coming back to the screen is counted as another view.
        CommonUtils.sendScreenNameToAnalytics(this, "Contact");
    }
}
