/*
 * Logs entry and hosts a new AddPalleteToFavouriteDialogFragment, passing true to addFragment
 * where the other screens here pass false.
 */
package com.evvotec.android.screens.activities;

import android.os.Bundle;
import android.util.Log;

import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.screens.favourites.AddPalleteToFavouriteDialogFragment;

public class AddPalleteToFavouriteDialogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("SpaApp", "AddPalleteToFavourite");
        addFragment(new AddPalleteToFavouriteDialogFragment(), true);

    }
}
