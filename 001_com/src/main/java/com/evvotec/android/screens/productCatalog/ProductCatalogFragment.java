/*
 * Loads the product catalog from the web service in a background AsyncTask once the hosting
 * activity is created, showing a progress bar in the meantime. On success it fills a sticky-header
 * grid with the catalog; on failure it shows a server-error toast. Tapping a cell opens the
 * product detail screen for the ProductDetail stored as that cell's view tag.
 */
package com.evvotec.android.screens.productCatalog;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.evvotec.android.R;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.customviews.CustomProgressbar;
import com.evvotec.android.screens.activities.ProductDetailActivity;
import com.evvotec.android.screens.adapters.ProductCatalogAdapter;
import com.evvotec.android.screens.fragments.BaseFragment;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.webservice.WebServiceManager;
import com.evvotec.android.webservice.responseBean.productCatalog.ProductCatalog;
import com.evvotec.android.webservice.responseBean.productCatalog.ProductDetail;

public class ProductCatalogFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Static and shared by every instance; the last call to create() or onActivityCreated() sets the Context used for the
     * progress bar, the adapter and navigation.
     */
    private static Context context;

    public static ProductCatalogFragment create(Context context) {
        // The context is not saved in arguments; onActivityCreated() sets it again from the
        // attached activity when the system re-creates the fragment.
        ProductCatalogFragment.context = context;
        ProductCatalogFragment fragment = new ProductCatalogFragment();
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set before the task starts, because onPreExecute and doInBackground both read the static
        // context.
        context = getActivity();
        LoadProductDetails loadProductDetails = new LoadProductDetails();
        loadProductDetails.execute();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Relies on the adapter tagging each cell view with its ProductDetail; any other tag type
        // throws ClassCastException. The static context must be an Activity for the cast below.
        ProductDetail productDetail = (ProductDetail) view.getTag();
        ProductDetailActivity.start((Activity) context, productDetail);
    }

    private void initView(ProductCatalog productCatalog) {
        // Any failure while wiring up the grid is only recorded, leaving the grid without an
        // adapter and showing no message.
        try {
            StickyGridHeadersGridView gridView = (StickyGridHeadersGridView) findView(R.id.products_grid);
            gridView.setAreHeadersSticky(false);
            ProductCatalogAdapter adapter = new ProductCatalogAdapter(context, productCatalog);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(this);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_product_catalog;
    }

    private class LoadProductDetails extends AsyncTask<Void, Void, ProductCatalog> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CustomProgressbar.showProgressBar(context, false);
        }

        @Override
        protected ProductCatalog doInBackground(Void... params) {
            if (context == null) {
                // Returning null sends onPostExecute to the server-error toast.
                return null;
            }
            ProductCatalog productCatalog = null;
            try {
                // For example, with an appId of 42 the request goes to the base URL from resources
                // followed by products?appId=42. Any exception is recorded and the method returns
                // null.
                String serviceUrl = ProductCatalogFragment.this.getString(R.string.api_calls_base_url) + "products?appId=" + WhiteLabelApplication.getInstance().getAppId();
                productCatalog = WebServiceManager.getInstance(context).getProductCatalogResponse(serviceUrl);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return productCatalog;
        }

        @Override
        protected void onPostExecute(ProductCatalog productCatalog) {
            // Hides the progress bar in both outcomes before handling the result.
            CustomProgressbar.hideProgressBar();
            if (productCatalog != null) {
                initView(productCatalog);
            } else {
                CommonUtils.showToast(ProductCatalogFragment.context, R.string.server_error);
            }
        }
    }

}
