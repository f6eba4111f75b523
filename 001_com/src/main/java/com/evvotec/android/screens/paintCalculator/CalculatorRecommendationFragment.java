/*
 * Shows the paint calculator's result screen: the paint volume, rounded up to a pack size of the
 * product and shown in liters, along with the recommended product's name and its cached image.
 * create packs the product and the raw volume into the fragment arguments, and onActivityCreated
 * reads them back through getProduct and getPaintVolume to fill the views. The host activity's
 * interior or exterior choice tints the back and store buttons. Two string flags in shared
 * preferences decide whether the store button shows; tapping it opens the store locator, while
 * back pops the parent back stack.
 */
package com.evvotec.android.screens.paintCalculator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.cache.FileCache;
import com.evvotec.android.screens.activities.StoreLocatorActivity;
import com.evvotec.android.screens.fragments.BaseFragment;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.webservice.responseBean.calculator.Product;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

public class CalculatorRecommendationFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Argument keys shared by create and the getters; the product travels through the Bundle as a
     * Serializable.
     */
    private static final String PRODUCT_EXTRA = "PRODUCT_EXTRA";
    private static final String PAINTVOLUME_EXTRA = "PAINTVOLUME_EXTRA";
    private Context context;
    /**
     * Reports the result screen name to analytics each time a fragment is built, before any view
     * exists.
     */
    public static CalculatorRecommendationFragment create(Activity activity,Product product, float paintVolume) {
        CommonUtils.sendScreenNameToAnalytics(activity,"Paint Calculator Result");
        Bundle args = new Bundle();
        args.putSerializable(PRODUCT_EXTRA, product);
        args.putFloat(PAINTVOLUME_EXTRA, paintVolume);
        CalculatorRecommendationFragment fragment = new CalculatorRecommendationFragment();
        fragment.context = activity;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_calculator_recommendation;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Refreshed from the attached activity, because a fragment the system recreates gets its
        // arguments back but not the field set in create.
        context = getActivity();
        final Product product = getProduct();
        View backButton = getView().findViewById(R.id.back_button);
        if (backButton!=null)
        {
            backButton.setOnClickListener(this);
        }


        // Zero means no tint. Any exception from the color lookup, including the activity cast
        // inside isSelectedInterior, leaves it at 0, so both buttons keep their layout background.
        int interiorOrExteriorColor = 0;
        try{
            interiorOrExteriorColor = CommonUtils.getInsideOutsideColor(context,isSelectedInterior());
        }catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        if (backButton!=null && interiorOrExteriorColor!=0)
            backButton.setBackgroundColor(interiorOrExteriorColor);

        TextView result_in_liters = (TextView)getView().findViewById(R.id.result_in_liters);
        result_in_liters.setText(formatNumber(getPaintVolume()) + " " + getString(R.string.liters));

        final ImageView productImage = (ImageView)getView().findViewById(R.id.product_image);

        // The file arrives in a callback. If it is null or missing, or decoding fails, the image
        // view keeps its layout content. An OutOfMemoryError from a large bitmap also shows a
        // toast, while other failures are only reported.
        FileCache.getFile(product.getImageUrl(), new FileCache.OnGetFileListener() {
            @Override
            public void success(File file) {
                if (file != null){
                    if (file.exists() != false) {
                        try {
                            Bitmap productImageDrawable = BitmapFactory.decodeFile(FileCache.getCachePath(file.getAbsolutePath()));
                            productImage.setImageBitmap(productImageDrawable);
                        } catch (OutOfMemoryError e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            CommonUtils.showOutOfMemoryToast(context);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
            }
        });

        TextView product_name = (TextView)getView().findViewById(R.id.product_name);
        product_name.setText(product.getName());
        final View findStoresBtn = getView().findViewById(R.id.find_in_store_btn);

        // Both flags are stored as the strings "true" or "false". A missing key, or a stored value
        // that is not a string so getString throws, counts as false, and the store button shows
        // only when both flags are true.
        SharedPreferences sharedPrefs = WhiteLabelApplication.getSharedPreferences();
        boolean isFindProductInStoreEnabled = false;
        try{
            if (sharedPrefs.contains("findProductInStoreEnabled"))
                isFindProductInStoreEnabled = sharedPrefs.getString("findProductInStoreEnabled","false").equals("true");
        }catch (Exception e)
        {
            isFindProductInStoreEnabled = false;
        }

        boolean isStoreLocatorAllowed = false;

        try{
            if (sharedPrefs.contains("storeLocatorAllowed"))
                isStoreLocatorAllowed = sharedPrefs.getString("storeLocatorAllowed","false").equals("true");
        }catch (Exception e)
        {
            isStoreLocatorAllowed = false;
        }

        if (isStoreLocatorAllowed && isFindProductInStoreEnabled) {
            findStoresBtn.setVisibility(View.VISIBLE);
            findStoresBtn.setOnClickListener(this);
            if (interiorOrExteriorColor!=0)
            {
                findStoresBtn.setBackgroundColor(interiorOrExteriorColor);
            }
        } else {
            findStoresBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Back pops the parent back stack only while the fragment is attached; failures are
        // reported instead of crashing.
        if (v.getId() == R.id.back_button) {
            try {
                if (isAdded()) {
                    try {
                        getParentFragmentManager().popBackStack();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            } catch (Exception e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        } else if (v.getId() == R.id.find_in_store_btn ) {
            Intent findInStoreIntent = new Intent(getActivity(),StoreLocatorActivity.class);
            // The product id is attached only when the store locator flag reads "true" at the
            // moment of the tap.
            if (prefs.getString("storeLocatorAllowed","false").equals("true"))
                findInStoreIntent.putExtra("productid",getProduct().getProductId());

            startActivity(findInStoreIntent);
        }
    }

    /**
     * Deserialized from the arguments on every call.
     */
    private Product getProduct() {
        return (Product) getArguments().getSerializable(PRODUCT_EXTRA);
    }

    /**
     * Rounds the requested volume up to the smallest listed pack size that holds it, assuming
     * packSize is sorted ascending. Example: volume 3.2 with packs [1, 4, 10] gives 4, and 4 stays
     * 4; a volume at or above the last entry is returned as is.
     */
    private float getPaintVolume() {
        float volume = getArguments().getFloat(PAINTVOLUME_EXTRA);
        // Zero or negative volumes skip pack rounding and show as 0 liters.
        if (volume <= 0) {
            return 0;
        }

        // A resource flag turns off pack rounding, so the raw volume is shown.
        if (getResources().getBoolean(R.bool.calculator_ignores_package_sizes)) {
            return volume;
        }

        List<Float> packSize = getProduct().getPackSize();
        // An empty pack list gives max 0, so any positive volume is returned unchanged.
        float max = packSize.size() > 0 ? packSize.get(packSize.size() - 1) : 0;

        if (volume < max) {
            for (Float size : packSize) {
                if (size >= volume) {
                    volume = size;
                    break;
                }
            }
        }
        return volume;
    }

    private int round(float volume) {
        float tail = (float) (volume - Math.floor(volume));
        float points = (int) volume + (tail > 0 && tail <= 0.5 ? 0.5f : ( tail > 0.5 ? 1 : 0 ));
        if ((volume > 0) && (points == 0)) {
            return 1;
        }
        return (int) Math.ceil(points);
    }

    /**
     * Allows at most two decimals, drops trailing zeros and uses no grouping, with the default
     * locale's decimal separator: 4.0 shows as 4, 2.5 as 2.5 and 1234.567 as 1234.57.
     */
    private String formatNumber(float volume) {
        DecimalFormat formatter = new DecimalFormat();
        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumFractionDigits(0);
        formatter.setGroupingUsed(false);
        return formatter.format(volume);
    }
    /**
     * Defaults to interior when no activity is attached; an attached activity must implement
     * IPaintCalculator, or the cast throws.
     */
    private boolean isSelectedInterior() {
        if ((IPaintCalculator)getActivity() != null) {
            return ((IPaintCalculator)getActivity()).isSelectedInterior();
        } else {
            return true;
        }
    }
}
