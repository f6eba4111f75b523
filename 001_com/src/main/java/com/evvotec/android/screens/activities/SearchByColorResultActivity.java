package com.evvotec.android.screens.activities;

import android.os.Bundle;

import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.screens.home.SearchByColorResultFragment;

/**
 * Hosts the search results for the "searched_text" extra; the fragment returns the tapped colour
 * as "selected_color".
 */
public class SearchByColorResultActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addFragment(new SearchByColorResultFragment(), false);
    }
}
