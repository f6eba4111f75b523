/*
 * Hosts the ProductDetailFragment for the product passed in the intent by start(). A granted
 * write-storage request (code 1) lets the fragment share its screenshot; a denial shows a toast.
 */
package com.evvotec.android.screens.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import com.evvotec.android.R;
import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.screens.productCatalog.ProductDetailFragment;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.webservice.responseBean.productCatalog.ProductDetail;

public class ProductDetailActivity extends BaseActivity {

    /**
     * The intent key that start() writes the ProductDetail under and that onCreate reads it back
     * from; both sides must use this same key.
     */
    private static final String PRODUCT_DETAIL_EXTRA = "product_detail";
    /**
     * The request code matched in onRequestPermissionsResult; results for any other code are
     * ignored here.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 1;

    /**
     * Kept so that a granted permission can be forwarded to the fragment showing the product.
     */
    private ProductDetailFragment productDetailFragment;

    public static void start(Activity activity, ProductDetail productDetail) {
        Intent intent = new Intent(activity, ProductDetailActivity.class);
        intent.putExtra(PRODUCT_DETAIL_EXTRA, productDetail);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read with getSerializableExtra, so ProductDetail travels as a Serializable extra;
        // without the extra, productDetail is null and is handed to the fragment as is.
        ProductDetail productDetail = (ProductDetail) getIntent().getSerializableExtra(PRODUCT_DETAIL_EXTRA);
        productDetailFragment = ProductDetailFragment.create(this, productDetail);
        addFragment(productDetailFragment, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        CommonUtils.sendScreenNameToAnalytics(this, "Product Detail");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_WRITE_EXTERNAL_STORAGE) {
            // An empty grantResults array, which Android delivers when the request is cancelled,
            // counts as a denial and shows the toast; only the first result is checked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Calls the fragment's share_2 once the first requested permission has been
                // granted.
                productDetailFragment.share_2();
            } else {
                Toast.makeText(this, getString(R.string.no_permission_granted), Toast.LENGTH_LONG).show();
            }
        }
    }
}
