package com.evvotec.android.screens.activities;

import android.os.Bundle;

import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.screens.harmony.HarmonyFragment;

/**
 * Hosts the harmony fragment, which reads its colour from the "color_info_object" extra.
 */
public class HarmonyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addFragment(new HarmonyFragment(), false);
    }
}
