package com.evvotec.android.screens.activities;

import android.os.Bundle;

import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.screens.home.SearchByColorFragment;

/**
 * Hosts the search-by-colour fragment; in colour-picker mode (screen_mode 1) the fragment returns
 * the picked colour as "selected_color".
 */
public class SearchByColorActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addFragment(new SearchByColorFragment(), false);
    }
}
