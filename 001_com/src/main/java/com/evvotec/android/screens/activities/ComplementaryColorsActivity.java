package com.evvotec.android.screens.activities;

import android.os.Bundle;
import android.view.Menu;

import com.evvotec.android.R;
import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.screens.fragments.ComplementaryColorsFragment;

/**
 * Hosts the complementary colours fragment and gives it the add-to-favourites and info menu items,
 * which the fragment handles.
 */
public class ComplementaryColorsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addFragment(ComplementaryColorsFragment.create(), false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.complementary_colors, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
