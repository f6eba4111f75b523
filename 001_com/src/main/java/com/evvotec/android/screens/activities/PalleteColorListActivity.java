/*
 * Hosts a PalleteColorListFragment, reports the screen name to analytics on each resume, and tells
 * the fragment to set up its controllers once write-storage permission is granted.
 */
package com.evvotec.android.screens.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.widget.Toast;

import com.evvotec.android.R;
import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.screens.favourites.PalleteColorListFragment;
import com.evvotec.android.utils.CommonUtils;

public class PalleteColorListActivity extends BaseActivity {


    private PalleteColorListFragment palleteColorListFragment;
    /**
     * Request code matched in onRequestPermissionsResult; the request must use 1 for its result to
     * be handled.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 1;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored so the permission callback can reach the same fragment instance.
        palleteColorListFragment = PalleteColorListFragment.create(this);
        addFragment(palleteColorListFragment, false);

    }

    @Override
    public void onResume() {
        super.onResume();
        CommonUtils.sendScreenNameToAnalytics(this, "Favourites Detail");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.palette_color_list, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE: {

                // Only the first grant result is read. An empty or denied result shows a toast,
                // and initControllers is not called.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    palleteColorListFragment.initControllers();

                } else {
                    Toast.makeText(this, getString(R.string.no_permission_granted), Toast.LENGTH_LONG).show();

                }
                break;
            }
        }

    }

}
