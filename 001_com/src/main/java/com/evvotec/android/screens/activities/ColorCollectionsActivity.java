/*
 * Hosts a new SearchByFandeckFragment, handing addFragment the extra string
 * "ColorCollectionsActivity" along with it.
 */
package com.evvotec.android.screens.activities;

import android.os.Bundle;

import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.screens.fandeck.SearchByFandeckFragment;

public class ColorCollectionsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addFragment(new SearchByFandeckFragment(), false, new String[]{"ColorCollectionsActivity"});
    }
}
