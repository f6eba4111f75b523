package com.evvotec.android.screens.activities;

import android.os.Bundle;

import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.screens.favourites.FavouritesPalettesFragment;

/**
 * Hosts the favourite palettes fragment, which reads its mode from the intent's extras and action
 * and sets the result itself.
 */
public class FavouritesPalettesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addFragment(new FavouritesPalettesFragment(), false);
    }
}
