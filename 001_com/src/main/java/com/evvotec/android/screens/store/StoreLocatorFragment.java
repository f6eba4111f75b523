/*
 * Hosts the store map screen with an optional product filter. onCreateView initialises the Maps
 * SDK and places the base class's map view in this layout. It then builds a StoreLocatorController
 * with the current productId and wires the undo and clear-filter buttons. When the stored
 * "findProductInStoreEnabled" preference is "true", it loads the product catalogue in the
 * background into a tappable list. Last, it checks location permission and providers, either
 * requesting permission, offering system settings, or letting the controller fetch the current
 * location. Choosing a product sets productId and reloads locations for it, while undo or clear
 * resets productId to -1 and redraws the stores already held.
 */
package com.evvotec.android.screens.store;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.evvotec.android.R;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.customviews.CustomButton;
import com.evvotec.android.customviews.CustomProgressbar;
import com.evvotec.android.screens.common.BaseMapFragment;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.webservice.WebServiceManager;
import com.evvotec.android.webservice.responseBean.Store;
import com.evvotec.android.webservice.responseBean.productCatalog.ProductCatalog;
import com.evvotec.android.webservice.responseBean.productCatalog.ProductCategory;
import com.evvotec.android.webservice.responseBean.productCatalog.ProductDetail;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Hold map with line of Store Address and Buttons to show information
 */

public class StoreLocatorFragment extends BaseMapFragment implements OnMapsSdkInitializedCallback {

    MapView map;
    public StoreLocatorController storeLocatorController;

    public LinearLayout linearLayoutProducts;
    public CustomButton clearFilter;
    public TextView textViewUndo;
    public RelativeLayout relativeLayoutProducts;
    public RelativeLayout relativeLayoutFilter;
    public TextView textViewFilter;
    /**
     * -1 means no product filter; showFilteredProduct shows nothing and reloadStores restores it.
     */
    public int productId = -1;
    public String productName;
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 1;

    private String TAG = "StoreLocatorFragment";
    /**
     * Static, so it is shared by every instance; create and onAttach overwrite it, and onDetach
     * clears it only when it still points to this fragment's activity, so a newer instance's
     * activity is kept.
     */
    private static Context context;

    public LinearLayout mapContainer = null;
    public View mapView = null;
    /**
     * Read from shared preferences in onCreateView; it stays false unless the stored string is
     * exactly "true".
     */
    private boolean findProductInStoreEnabled = false;

    /**
     * Stores the given context in the static field before attachment; onAttach later replaces it
     * with the hosting activity.
     */
    public static StoreLocatorFragment create(Context context) {
        StoreLocatorFragment.context = context;
        StoreLocatorFragment fragment = new StoreLocatorFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        StoreLocatorFragment.context = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (StoreLocatorFragment.context == getActivity()) {
            StoreLocatorFragment.context = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the static context, and this fragment is passed as the callback, so
        // onMapsSdkInitialized logs which renderer was granted.
        MapsInitializer.initialize(context, MapsInitializer.Renderer.LATEST, this);
        // The base class builds the map view, which is then added into map_container of this
        // layout.
        mapView = super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.frag_store_locater_main, null);

        mapContainer = view.findViewById(R.id.map_container);
        mapOverLay = view.findViewById(R.id.map_overlay);

        mapContainer.addView(mapView);

        // The base class wraps the inflated layout, and this wrapper, not view itself, is what
        // onCreateView returns.
        View containerView = getContainerView(getActivity(),view, TAG);
        findProductInStoreEnabled = false;
        // Any failure while reading preferences leaves the flag false, so the product list is not
        // loaded.
        try {
            SharedPreferences preferences = WhiteLabelApplication.getSharedPreferences();
            if (preferences.contains("findProductInStoreEnabled")) {
                final String findProductInStoreEnabledStr = preferences.getString("findProductInStoreEnabled", "false");
                findProductInStoreEnabled = findProductInStoreEnabledStr.equals("true") ? true : false;
            }
        } catch (Exception e) {
        }
        // The controller is created with the productId known at this point, which is -1 unless
        // setProductId was called before the view was built.
        initController();

        relativeLayoutProducts = (RelativeLayout)view.findViewById(R.id.relativeLayoutProducts);
        textViewUndo = (TextView)view.findViewById(R.id.textViewDone);
        linearLayoutProducts = (LinearLayout)view.findViewById(R.id.linearLayoutProducts);
        relativeLayoutFilter = (RelativeLayout)view.findViewById(R.id.relativeLayoutFilter);
        textViewFilter = (TextView)view.findViewById(R.id.textViewFilter);
        clearFilter = (CustomButton)view.findViewById(R.id.clearFilter);
        // Both panels start hidden; the product list appears once a product row is added, and the
        // filter bar appears once a product is chosen.
        relativeLayoutProducts.setVisibility(View.GONE);
        relativeLayoutFilter.setVisibility(View.GONE);

        textViewUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relativeLayoutProducts.setVisibility(View.GONE);
                reloadStores();
            }
        });

        clearFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relativeLayoutFilter.setVisibility(View.GONE);
                reloadStores();
            }
        });

        if (findProductInStoreEnabled) {
            getProductsForFilter();
        }

        // This runs after initController, so the controller exists when checkLocationServices asks
        // it for the current location.
        checkServices(PERMISSION_REQUEST_FINE_LOCATION);
        return containerView;
    }

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        switch (renderer) {
            case LATEST:
                Log.i("SpaApp", "StoreLocaterFragment : The latest version of the renderer is used.");
                break;
            case LEGACY:
                Log.i("SpaApp", "StoreLocaterFragment : The legacy version of the renderer is used.");
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If setProductId was called before the view existed, the filter bar is shown with the
        // stored name.
        showFilteredProduct(getProductName());
    }
    /**
     * Called when entering Store Locator screen to load app configuration
     * 
     */
    private void initController() {
    	if (storeLocatorController != null) {
    		storeLocatorController = null;
    	}
    	// A new controller is built on every onCreateView, so it starts without the state of an
    	// earlier view.
    	storeLocatorController = new StoreLocatorController(this, getProductId());    	
    }

    public void checkServices(final int request_code) {
        // Runtime permission checks apply from API 23; below that, or with no context, the method
        // goes straight to the provider check.
        if (Build.VERSION.SDK_INT >= 23 && context != null) {
            if (context.checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
                // If only coarse permission is held, nothing is requested and the providers are
                // checked.
                if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ((Activity) context).requestPermissions( new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSION_REQUEST_FINE_LOCATION );
                    // After requesting permission, this path returns without checking providers or
                    // asking the controller for a location.
                    return;
                }
            }
        }
        checkLocationServices(request_code);
    }

    private void checkLocationServices(final int request_code) {
    	// check whether the gps or network location provider is enabled
    	String gps_message = null;
    	// Both flags stay false when there is no activity or no LocationManager, which leads to
    	// the settings dialog.
    	boolean gps_enabled = false;
    	boolean network_enabled = false;

        LocationManager lm = null;
        if (getActivity() != null) {
            lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        }
    	if (lm != null) {
            // Each provider is queried in its own try block, so an exception from one does not
            // skip the other.
            try {
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
                Log.i("SpaApp","checkServices gps_enabled " + ex,  ex);
            }

            try {
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
                Log.i("SpaApp","checkServices network_enabled " + ex,  ex);
            }
        }


        
        // One enabled provider is enough to continue; the settings prompt appears only when both
        // GPS and network are off.
        if( (!gps_enabled) && !network_enabled ) {
        	gps_message = getString(R.string.gps_not_enabled);
        	showStartServiceDialog(gps_message, android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, request_code);
        } else {
            storeLocatorController.getCurrentLocation(true);
        }
    }
    
    private void showStartServiceDialog(String message, final String action, final int request_code) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.open_settings_app),
            new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    Intent intent = new Intent(action);
                    // The settings screen is started for a result with request_code, so its return
                    // can be matched to this request.
                    startActivityForResult(intent, request_code);
                }
            });
        builder.setNegativeButton(getString(R.string.button_cancel), new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {                        
                }
            });
        builder.show();        
    }
    
    private int getProductId() {
        return productId;
    }
    
    public void setProductId(int value) {
        productId = value;
    }
    
    public String getProductName() {
        return productName;
    }
    
    public void setProductName(String value) {
        productName = value;
    }
    
	public void onResume() {
        super.onResume();
    }

	/**
	 * Retrieve products for the product filter list
	 * 
	 */
    public void getProductsForFilter() {
    	// The filter bar is hidden while the catalogue loads.
    	relativeLayoutFilter.setVisibility(View.GONE);
    	new LoadProductDetails().execute();
    }

	/**
	 * Retrieve Products from Store Locator Service
	 * 
	 */
    private class LoadProductDetails extends AsyncTask<Void, Void, ProductCatalog> {
        @Override
        protected void onPreExecute() {
          super.onPreExecute();
        	CustomProgressbar.showProgressBar(getActivity(), false);
        }

        @Override
        protected ProductCatalog doInBackground(Void... arg0) {
            ProductCatalog productCatalogResponse = null;
            // A detached fragment yields null, and onPostExecute ignores a null result.
            if (getActivity() == null) return null;

            // The URL is the configured base followed by "products?appId=" and the app id; for
            // example, app id 42 gives "<base>products?appId=42".
            String productCatalogUrl = getActivity().getString(R.string.api_calls_base_url) + "products" + "?appId="+  WhiteLabelApplication.getInstance().getAppId();;
            WebServiceManager webServiceManager = WebServiceManager.getInstance(getActivity());
            productCatalogResponse = webServiceManager.getProductCatalogResponse(productCatalogUrl);
            return productCatalogResponse;
        }
        @Override
        protected void onPostExecute(ProductCatalog productCatalogResponse) {
        	CustomProgressbar.hideProgressBar();
            // On a null response or a detached fragment the product list is left as it was, but
            // the progress bar is still hidden first.
            if(productCatalogResponse != null && getActivity() != null) {
            	fillProductsView(productCatalogResponse);
            }
        }
    }
    
    /**
     * Display a list of retrieved products
     * 
     * @param productCatalogResponse response containing product catalog data
     *
     */
    private void fillProductsView(ProductCatalog productCatalogResponse){
    	// Old rows are cleared first, so loading again does not duplicate them.
    	linearLayoutProducts.removeAllViews();
    	List<ProductDetail> products = new ArrayList<ProductDetail>();
    	for (int i = 0; i < productCatalogResponse.getProductCategories().size(); i++) {
    		int j = productCatalogResponse.getProductCategories().get(i).getProductDetails().size();
    		for ( ProductDetail detail : productCatalogResponse.getProductCategories().get(i).getProductDetails() ) {
    			// A product listed in several categories is added once; the duplicate test follows
    			// ProductDetail.equals.
    			if (!products.contains(detail))
    				products.add(detail);
    		}
    	}
    	
        // An empty catalogue adds no rows, so relativeLayoutProducts stays hidden.
        for (final ProductDetail productDetail : products) {
        	addProductView(productDetail);
        }
    }
    
    /**
     * Creates view for a product item from product list
     * 
     * @param productDetail product data as ProductDetail object
     *
     */
    private void addProductView(final ProductDetail productDetail) {
        relativeLayoutProducts.setVisibility(View.VISIBLE);

        // Inflated with attachToRoot false so the row gets the list's layout params and is added
        // explicitly below.
        View productView = getActivity().getLayoutInflater().inflate(R.layout.productdetail, linearLayoutProducts, false);

        LinearLayout layoutProductName = (LinearLayout)productView.findViewById(R.id.layoutProductName);
        TextView textViewProductName = (TextView)layoutProductName.findViewById(R.id.textViewProductName);
        textViewProductName.setText(productDetail.getName());

        // A tap hides the list, records the product id, clears the map and the controller's
        // stores, reloads locations for that product and shows the filter bar with its name.
        productView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                relativeLayoutProducts.setVisibility(View.GONE);
                setProductId(productDetail.getProductId());
                storeLocatorController.resetMap();
                storeLocatorController.resetStores();
                reloadLocations();
                showFilteredProduct(productDetail.getName());
            }
        });

        linearLayoutProducts.addView(productView);
    }
    
    public void reloadStores() {
    	// Both this fragment and the controller go back to -1, so no product filter remains.
    	setProductId(-1);
    	storeLocatorController.setProductId(-1);
        storeLocatorController.resetMap();

        // The current stores are copied into a new list before resetStores runs, and that copy is
        // passed to addStoresToMap, so the redraw uses the stores held before the reset.
        Collection<Store> storesList = new ArrayList<Store>();
        storesList.addAll(storeLocatorController.getStores());
    	storeLocatorController.resetStores();
        storeLocatorController.addStoresToMap(storesList);
    }
    
    public void showFilteredProduct(String productName) {
    	// The null check covers calls made before onCreateView has found the filter views; with
    	// productId -1 the bar is left as it is.
    	if ( null != relativeLayoutFilter  && getProductId() != -1 ) {
            relativeLayoutFilter.setVisibility(View.VISIBLE);
            textViewFilter.setText(productName);
    	}
    }

    public void showNoInternetAlert() {
        // The alert has no title and no button labels or listener, and its dismiss listener does
        // nothing.
        AlertDialog dialog = CommonUtils.createAlertDialog(getActivity(), null,
                getString(R.string.bad_connection), null, null, null);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        dialog.show();
    }

	public boolean getFindProductInStoreEnabled() {
		return findProductInStoreEnabled;
	}

	private void reloadLocations() {
		// The current productId is pushed to the controller before reloading, so the reload uses
		// the chosen product.
		storeLocatorController.setProductId(getProductId());
		storeLocatorController.reloadLocations();
	}
}
