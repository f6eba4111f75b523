/*
 * Shows the store locator for an optional product passed in the intent, hosting
 * StoreLocatorFragment and routing its menu actions to it. The filter menu item appears only when
 * the shared preference "findProductInStoreEnabled" is the string "true". The current-location
 * action and the permission result both call the fragment's checkServices with the same request
 * code, so a granted fine-location permission retries the location lookup.
 */
package com.evvotec.android.screens.activities;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.evvotec.android.R;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.dialogs.InfoDialogFragment;
import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.screens.store.StoreLocatorFragment;
import com.evvotec.android.utils.CommonUtils;

public class StoreLocatorActivity extends BaseActivity
{
    /**
     * Request code shared with the fragment's checkServices and checked again in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 1;

    private MenuItem filterItem, infoItem;
    private StoreLocatorFragment storeLocatorFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 is the product id when none is supplied; the fragment receives it unchanged along
        // with a possibly null name.
        int productId = getIntent().getIntExtra("productid", -1);
        String productName = getIntent().getStringExtra("productname");

        storeLocatorFragment = StoreLocatorFragment.create(this);
        storeLocatorFragment.setProductId(productId);
        storeLocatorFragment.setProductName(productName);

        addFragment(storeLocatorFragment, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        CommonUtils.sendScreenNameToAnalytics(this, "Find a Store");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.find_store, menu);

        filterItem = menu.findItem(R.id.filter);
        infoItem = menu.findItem(R.id.info);

        boolean enable;
        try {
            SharedPreferences sp = WhiteLabelApplication.getSharedPreferences();
            final String param = "findProductInStoreEnabled";
            // A missing key or any value other than "true" keeps filtering off; a failure reading
            // preferences also hides the item.
            enable = sp.contains(param) ? sp.getString(param, "false").equals("true") : false;
        }
        catch (Exception e) {
            enable = false;
        }

        if (!enable && filterItem != null)
            filterItem.setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.current_location) {
            storeLocatorFragment.checkServices(PERMISSION_REQUEST_FINE_LOCATION);
        } else if (itemId == R.id.info) {
            showFullScreenDialog(InfoDialogFragment.create(getString(R.string.store_help_info_title), "find_store"));
        } else if (itemId == R.id.filter) {
            storeLocatorFragment.getProductsForFilter();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQUEST_FINE_LOCATION)
        {
            // An empty result array, as when the request is interrupted, is treated as a denial
            // and shows a toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                storeLocatorFragment.checkServices(requestCode);
            } else {
                Toast.makeText(this, getString(R.string.no_permission_granted), Toast.LENGTH_LONG).show();
            }
        }
    }
}
