/*
 * Shows one product, passed as a serialized ProductDetail in the fragment arguments: its image,
 * name and description, plus share, paint calculator and find-in-store buttons. Whether each
 * optional button appears depends on string flags in shared preferences. The image is shown from
 * the file cache if the file already exists; otherwise it is fetched through FileCache and shown
 * once the callback reports an existing file. Sharing captures the fragment's view as a bitmap,
 * adds a logo, stores it through MediaStore and opens a share chooser. On Android 6.0 and later it
 * first requires write-storage permission.
 */
package com.evvotec.android.screens.productCatalog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.evvotec.android.R;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.cache.FileCache;
import com.evvotec.android.screens.activities.PaintCalculatorActivity;
import com.evvotec.android.screens.activities.StoreLocatorActivity;
import com.evvotec.android.screens.fragments.BaseFragment;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.webservice.responseBean.productCatalog.ProductDetail;

import java.io.File;

public class ProductDetailFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Argument key under which create() stores the product and getProductDetail() reads it back.
     */
    private static final String PRODUCT_DETAIL_EXTRA = "PRODUCT_DETAIL_EXTRA";
    /**
     * Request code passed to requestPermissions when asking for write-storage access.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Static and shared by all instances; set by create() and when the activity is created,
     * cleared on detach, and used for permissions, sharing and toasts.
     */
    private static Context context;
    private View mActionButtons;
    /**
     * Set from preferences in onActivityCreated; onClick reads it to decide whether product extras
     * go to the store locator.
     */
    private boolean findProductInStoreEnabled = false;

    private ProductDetail productDetail = null;

    public static ProductDetailFragment create(Context context, ProductDetail productDetail) {
        ProductDetailFragment.context = context;
        Bundle extras = new Bundle();
        // The product is stored with putSerializable, so ProductDetail must be Serializable.
        // Arguments survive when the system re-creates the fragment; the static context does not.
        extras.putSerializable(PRODUCT_DETAIL_EXTRA, productDetail);

        ProductDetailFragment fragment = new ProductDetailFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        productDetail = getProductDetail();
        final ImageView productImageView = findImageView(R.id.product_image);
        final ImageLoader imageLoader = ImageLoader.getInstance();
        final DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        if (productDetail != null) {
            File file = new File(FileCache.getCachePath(productDetail.getUrl()));
            if (file.exists()) {
                imageLoader.displayImage("file://" + FileCache.getCachePath(productDetail.getUrl()), productImageView, options);
            } else {
                FileCache.getFile(productDetail.getUrl(), new FileCache.OnGetFileListener() {

                    @Override
                    public void success(File result) {
                        // Nothing is displayed when the callback gives null or a file that does
                        // not exist.
                        if (result != null) {
                            if (result.exists()) {
                                imageLoader.displayImage("file://" + FileCache.getCachePath(productDetail.getUrl()), productImageView, options);
                            }
                        }
                    }
                });
            }
            findTextView(R.id.product_name).setText(productDetail.getName());
            findTextView(R.id.product_description).setText(productDetail.getDescription());
        }
        findView(R.id.share_btn).setOnClickListener(this);
        View btnCalculate = findView(R.id.calculate_btn);
        // This prefs is not the local variable declared further down, whose scope starts only at
        // its declaration. The flag must be exactly "true" to show the button, so "True" or "1"
        // hide it.
        if (prefs.getString("paintCalculatorAllowed", "false").equals("true")) {
            btnCalculate.setVisibility(android.view.View.VISIBLE);
            btnCalculate.setOnClickListener(this);
        } else {
            btnCalculate.setVisibility(android.view.View.GONE);
        }

        mActionButtons = findView(R.id.product_detail_buttons_layout);

        //Show the find-in-store button based on boolean values stored as strings
        View btnFindInStore = getView().findViewById(R.id.find_in_store_btn);
        findProductInStoreEnabled = false;
        SharedPreferences prefs = WhiteLabelApplication.getSharedPreferences();
        // If this key holds a non-string value, getString throws ClassCastException; the catch
        // keeps the flag false.
        try {
            if (prefs.contains("findProductInStoreEnabled")) {
                String temp = prefs.getString("findProductInStoreEnabled", "false");
                findProductInStoreEnabled = temp.equals("true");
            }
        } catch (Exception e) {
            // do nothing
        }

        boolean storeLocatorAllowed = false;
        try {
            if (prefs.contains("storeLocatorAllowed")) {
                String temp = prefs.getString("storeLocatorAllowed", "false");
                storeLocatorAllowed = temp.equals("true");
            }
        } catch (Exception e) {
            // do nothing
        }

        // Find-in-store needs both flags, and its click listener is attached only in that case.
        if (storeLocatorAllowed && findProductInStoreEnabled) {
            btnFindInStore.setVisibility(View.VISIBLE);
            btnFindInStore.setOnClickListener(this);
        } else {
            btnFindInStore.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // The switch handles share and calculate; the separate check below handles find-in-store
        // and ignores the click when no product was loaded.
        switch (viewId) {
            case R.id.share_btn:
                share();
                break;
            case R.id.calculate_btn:
                Intent intent = new Intent(getActivity(), PaintCalculatorActivity.class);
                startActivity(intent);
                break;
        }

        if (view.getId() == R.id.find_in_store_btn) {
            if (productDetail == null) return;

            Intent intentFindProductStore;
            intentFindProductStore = new Intent(getActivity(), StoreLocatorActivity.class);
            // Without the flag, the store locator is opened without the productid and productname
            // extras.
            if (findProductInStoreEnabled) {

                intentFindProductStore.putExtra("productid", productDetail.getProductId());
                intentFindProductStore.putExtra("productname", productDetail.getName());
            }
            startActivity(intentFindProductStore);
        }
    }

    private void share() {

        // On API 23 and later, if WRITE_EXTERNAL_STORAGE is not granted, a request is made and
        // this call ends without sharing. With a null context, or on older versions, share_2 runs
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context != null) {
                if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ((Activity) context).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE_EXTERNAL_STORAGE);
                    }
                    return;

                }
            }
        }
        share_2();

    }

    public void share_2() {

        // Hides the buttons while the view is captured; they are shown again afterwards.
        mActionButtons.setVisibility(View.GONE);

        try {
            Bitmap bitmap = CommonUtils.bitmapFromView(context, getView(), 1024, 1024);
            bitmap = CommonUtils.applySharingLogo(context, bitmap);
            String bitmapPath = null;
            if (bitmap != null)
                bitmapPath = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "" , null);

            // A null bitmap or a null path from insertImage is turned into an exception, so both
            // cases end in the catch block's error toast.
            if (bitmapPath == null)
                throw new Exception("ProductDetailFragment.java share_2 : MediaStore.Images.Media.insertImage no image");

            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("image/*");
            // insertImage returns the stored image's URI as a string, which is parsed back into a
            // Uri for EXTRA_STREAM.
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse(bitmapPath));

            startActivity(Intent.createChooser(emailIntent, "Share to"));

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Toast.makeText(context, getString(R.string.alert_opening_camera_error), Toast.LENGTH_LONG).show();
        } finally {
            // Runs after success and after failure, so the buttons hidden for the capture always
            // come back.
            mActionButtons.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDetach() {
        // Clears the static context only if it still points at this fragment's activity, so a
        // context set by a newer instance is left alone.
        if (context == getActivity()) {
            context = null;
        }
        super.onDetach();
    }

    private ProductDetail getProductDetail() {
        // Needs the arguments set by create(); a fragment built any other way has none, and this
        // call throws NullPointerException.
        return (ProductDetail) getArguments().getSerializable(PRODUCT_DETAIL_EXTRA);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_product_detail;
    }

}
