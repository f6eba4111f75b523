/*
 * Hosts the ProductCatalogFragment, the grid of products by category.
 */
package com.evvotec.android.screens.activities;

import android.os.Bundle;

import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.screens.productCatalog.ProductCatalogFragment;
import com.evvotec.android.utils.CommonUtils;

/**
 * Reports the screen name on every resume, not only on creation, so coming back to this screen
 * from another activity counts as another view of "Products".
 */
public class ProductCatalogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adds the catalogue fragment, created with this activity, once in onCreate; the false
        // flag is passed on to BaseActivity.addFragment.
        addFragment(ProductCatalogFragment.create(this), false);
    }

    @Override
    public void onResume() {
        super.onResume();
        CommonUtils.sendScreenNameToAnalytics(this, "Products");
    }
}
