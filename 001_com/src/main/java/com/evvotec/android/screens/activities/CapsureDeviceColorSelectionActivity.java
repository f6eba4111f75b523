/*
 * Hosts a new CapsureDeviceColorSelectionFragment through addFragment with false and adds no other
 * behaviour.
 */
package com.evvotec.android.screens.activities;

import android.os.Bundle;

import com.evvotec.android.screens.capsure.CapsureDeviceColorSelectionFragment;
import com.evvotec.android.screens.common.BaseActivity;

public class CapsureDeviceColorSelectionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addFragment(new CapsureDeviceColorSelectionFragment(), false);
    }

}
