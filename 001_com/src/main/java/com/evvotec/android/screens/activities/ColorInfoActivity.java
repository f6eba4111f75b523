/*
 * Hosts a new ColorInfoFragment through addFragment with false and does nothing else.
 */
package com.evvotec.android.screens.activities;

import android.os.Bundle;

import com.evvotec.android.screens.colorinfo.ColorInfoFragment;
import com.evvotec.android.screens.common.BaseActivity;

public class ColorInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addFragment(new ColorInfoFragment(), false);
    }
}
