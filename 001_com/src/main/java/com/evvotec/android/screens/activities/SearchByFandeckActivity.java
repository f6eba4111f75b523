/*
 * Shows the colour collections fragment and lets the user switch fandeck from an action-bar item.
 * The item opens SelectAnotherFandeckFragment as a full-screen dialog and passes it the current
 * id. The dialog answers through onFandeckSelected, which stores the id and passes it on to the
 * fragment.
 */
package com.evvotec.android.screens.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.evvotec.android.R;
import com.evvotec.android.dialogs.SelectAnotherFandeckFragment;
import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.screens.fandeck.SearchByFandeckFragment;

/**
 * Hosts the colour collections (fandeck) fragment. Its menu item opens the fandeck chooser, and
 * the chosen fandeck, like the first one the fragment loads, is shown in the fragment's pager.
 */
public class SearchByFandeckActivity extends BaseActivity implements SelectAnotherFandeckFragment.FandeckSelectable {

    private SearchByFandeckFragment searchByFandeckFragment;

    /**
     * Set only in onFandeckSelected, so it stays 0 until the user picks a fandeck, and 0 is what
     * the chooser receives as the current fandeck.
     */
    private int selectedFandeckId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchByFandeckFragment = new SearchByFandeckFragment();
        addFragment(searchByFandeckFragment, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.select_fandeck, Menu.NONE, R.string.select_another_fandeck)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.select_fandeck) {
            showFullScreenDialog(SelectAnotherFandeckFragment.create(this, selectedFandeckId, false, false));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFandeckSelected(int fandeckId, String fandeckString) {
        selectedFandeckId = fandeckId;
        // Only the id is forwarded; the fandeck's name string is not used here.
        searchByFandeckFragment.onFandeckSelected(fandeckId);
    }
}
