/*
 * Hosts the colour-match fragment and decides, from a cursor over every fandeck, whether the
 * fandeck-selection menu entry is shown. onCreate creates and adds the fragment, then starts a
 * loader; onResume starts a second one under R.id.fandeck_loader. Both end in onLoadFinished,
 * which hides select_fandeck when one or no fandecks come back and then destroys the fandeck
 * loader. Menu clicks, permission results and dialog selections are all forwarded to the fragment,
 * so they rely on onCreate having run first.
 */
package com.evvotec.android.nixutility;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.evvotec.android.R;
import com.evvotec.android.database.client.FandeckProvider;
import com.evvotec.android.dialogs.SelectAnotherFandeckFragment;
import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.utils.CommonUtils;

public class NixColorMatchActivity extends BaseActivity implements SelectAnotherFandeckFragment.FandeckSelectable,
        LoaderManager.LoaderCallbacks<Cursor> {

    private NixColorMatchFragment nixColorMatchFragment;
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 1;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 4;
    /**
     * Starts true so the selection entry shows until a load reports at most one fandeck; nothing
     * here sets it back to true.
     */
    private boolean hasMoreThatOneFanceck = true;

    /**
     * Only the id column is fetched, because the result is used just for its row count and for
     * logging ids.
     */
    final String[] fandeckProjection = new String[]{
            "_id"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nixColorMatchFragment = NixColorMatchFragment.create(this);
        addFragment(nixColorMatchFragment, false);
        // Uses id 0, while onResume uses R.id.fandeck_loader; onCreateLoader ignores the id, so
        // both run the same fandeck query.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override public void onResume() {
        super.onResume();
        // initLoader reuses a live loader with the same id, but onLoadFinished destroys this one,
        // so every resume starts a new query.
        LoaderManager.getInstance(this).initLoader(R.id.fandeck_loader, null, this);
        CommonUtils.sendScreenNameToAnalytics(this, "Exact Colour Match");
    }

    @Override
    public void onBackPressed() {
        runSuperOnBackPressed();
    }

    private void runSuperOnBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If request is cancelled, the result arrays are empty.
        // We need to show some info for user if he maybe denies the location permission
        if (requestCode == PERMISSION_REQUEST_FINE_LOCATION) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                nixColorMatchFragment.checkServices(PERMISSION_REQUEST_FINE_LOCATION);
            } else {
                Toast.makeText(this, getString(R.string.no_permission_granted),Toast.LENGTH_LONG).show();
            }
        }
        if(requestCode == PERMISSION_WRITE_EXTERNAL_STORAGE){
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                nixColorMatchFragment.share();
            }
            else {
                Toast.makeText(this,getString(R.string.no_permission_granted),Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.nixcolormatch, menu);
        MenuItem menuItem = menu.findItem(R.id.select_fandeck);
        if (menuItem != null) {
            // Reads the flag at build time; invalidateOptionsMenu in onLoadFinished makes the menu
            // rebuild with the new value.
            menuItem.setVisible(hasMoreThatOneFanceck);
        }
        menuItem = menu.findItem(R.id.rescanForNixDevices);
        if (menuItem != null) {
            menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override public boolean onMenuItemClick(MenuItem menuItem) {
                    nixColorMatchFragment.restartScanOfNixDevices();
                    // Returning false leaves the click unconsumed, so normal item handling still
                    // runs after the rescan is started.
                    return false;
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.select_fandeck) {
            // Passes the fragment's current fandeck id into the dialog; the user's pick comes back
            // through onFandeckSelected.
            showFullScreenDialog(SelectAnotherFandeckFragment.create(this, nixColorMatchFragment.getSelectedFandeckId(), true, false));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No selection, so every fandeck row is returned, ordered by sort_order ascending.
        return new CursorLoader(this, FandeckProvider.allFandecksUri(), fandeckProjection, null, null, "sort_order ASC");
    }

    @Override public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            // With a count of 1 (or 0) the entry is hidden and the menu rebuilt; with 3 rows the
            // else branch logs the three ids and the flag stays true.
            if (data != null && !data.isClosed() && data.getCount() <= 1) {
                hasMoreThatOneFanceck = false;
                invalidateOptionsMenu();

            } else if (data != null && !data.isClosed()) {
                // Reached only with at least two rows, so moveToFirst lands on a real row; the
                // loop logs each id and stops once isAfterLast is true.
                data.moveToFirst();

                do {
                    final int fandeckId = data.getInt(data.getColumnIndex(fandeckProjection[0]));
                    Log.i("SpaApp", "NixColorMatchActivity fandeckId " + fandeckId);
                    data.moveToNext();
                    if (data.isAfterLast()) {
                        break;
                    }
                } while (true);
            }
        } catch (Exception e) {
            Log.i("SpaApp", "NixColorMatchActivity onLoadFinished Exception " + e, e);
        } finally {
            // Runs after both success and exception, so the fandeck loader is always torn down
            // after one result.
            if (loader.getId() == R.id.fandeck_loader && data != null && !data.isClosed()) data.close();
            LoaderManager.getInstance(this).destroyLoader(R.id.fandeck_loader);
        }
    }

    @Override public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override public void onFandeckSelected(int fandeckId, String fandeckName) {
        // Guards against a selection arriving before onCreate has created the fragment.
        if (nixColorMatchFragment != null) {
            nixColorMatchFragment.setSelectedFandeckId(fandeckId);
        }
    }
}
