/*
 * Drives a store-locator map screen. It shows store markers fetched as XML from a web service,
 * centres the map on the device location or on a geocoded search term, and opens a details dialog
 * when a store marker is tapped. A location comes in through gotLocation, or a search goes from
 * onEditorAction through SearchForLocationByName; either one sets currentLocation or
 * searchedLocation, clears the map and the store list, and runs GetLocationsTask. That task builds
 * a bounding box around the chosen point, downloads and parses the stores, and hands them to
 * addStoresToMap, which draws markers and schedules a single zoom to the nearest store on a shared
 * Handler. beforeInitialize has to run before the other setup methods, because it stores the
 * fragment that almost every method reads.
 */
package com.evvotec.android.screens.store;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.application.Config;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.customviews.CustomButton;
import com.evvotec.android.customviews.CustomEditText;
import com.evvotec.android.customviews.CustomProgressbar;
import com.evvotec.android.screens.common.BaseMapController;
import com.evvotec.android.screens.common.BaseMapFragment;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.utils.Intents;
import com.evvotec.android.utils.LoggingFunctions;
import com.evvotec.android.utils.MapUtils;
import com.evvotec.android.utils.MyLocation;
import com.evvotec.android.webservice.StoreLocationsParser;
import com.evvotec.android.webservice.responseBean.Store;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * Controller for the store locator map.
 * Handles user actions: clicks, typing, location updates etc.
 */
public class StoreLocatorController extends BaseMapController implements TextView.OnEditorActionListener, LocationListener, MyLocation.LocationResult {

    //============================
    //      CONSTANTS
    //============================
    private static final int LOCATE_CITY_ZOOM = 11;

    //=====================
    //      VARIABLES
    //=====================
    private LocationManager locationManager;

    private CustomEditText mSearchStoreEditText;

    private CustomButton mClearTextBtn;

    /**
     * Static, so all instances share it. It is filled from string resources by setDefaultLocation
     * and becomes the query centre in GetLocationsTask when there is neither a current nor a
     * searched location.
     */
    private static double default_lat;

    private static double default_lon;
    /**
     * Query bounds as boxed Doubles. The GetLocationsTask constructor resets them to the whole
     * globe, and getLatLonValues narrows them. Both do so while holding the controller's lock.
     */
    private Double min_lat;
    private Double max_lat;
    private Double min_lon;
    private Double max_lon;

    /**
     * Set only on the first non-null location passed to gotLocation. After that, gotLocation only
     * recentres on this stored value.
     */
    Location currentLocation;

    /**
     * Set when a search succeeds and cleared by any editor action that is not a search. When set,
     * it overrides currentLocation as the query centre.
     */
    Location searchedLocation;

    MyLocation myLocation;

    /**
     * Read and reset only in onLocationChanged. When it is true and a store is selected, the next
     * location update opens directions.
     */
    private Boolean dialogFlagClick = false;

    /**
     * The store matched by the most recent onInfoWindowClick; it is used as the directions start
     * in onLocationChanged.
     */
    private Store mCurrentStore;

    /**
     * Kept so that onMarkerClick can ignore taps on the location pins, and so that
     * addCurrentLocation replaces the old pin instead of stacking pins.
     */
    private Marker mSearchedLocationMarker;
    private Marker mCurrenLocationMarker;

    /**
     * The highlighted copy of a tapped store marker. The alpha saved next to it lets a deselected
     * marker go back to its dimmed or opaque look.
     */
    private Marker mLastSelectedMarker;
    private float fLastLastSelectedMarkerAlpha;

    /**
     * Store markers only, with no location pins; zoomToNearestMarker searches this list.
     * resetStores clears it.
     */
    private List<Marker> mAllMarkerList = new ArrayList<>();

    /**
     * One-shot switch. It starts true and is set false when the nearest-marker zoom runs or a
     * search succeeds, and nothing here sets it true again.
     */
    private boolean needZoomToNearestMarket = true;

    private StoreLocatorFragment storeLocatorFragment;

    /**
     * True from the moment a search is started until SearchForLocationByName finishes or the
     * search fails to start.
     */
    private boolean searchStarted = false;

    /**
     * The value -1 means no product filter; both addStoresToMap and GetLocationsTask test for it.
     */
    int productId;

    private Runnable zoomToNearestMarker = new Runnable() {
        @Override
        public void run() {
            // Does nothing until a current location and at least one store marker exist. Clearing
            // the flag first keeps the zoom from happening more than once.
            if (needZoomToNearestMarket && currentLocation != null && mAllMarkerList.size() > 0) {
                needZoomToNearestMarket = false;
                LatLng currentLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                Marker nearestMarker = MapUtils.getNearestMarker(mAllMarkerList, currentLatLng);
                if (nearestMarker != null && mMap != null) {
                    MapUtils.zoomToSpan(nearestMarker, currentLatLng, mMap);
                }
            }
        }
    };

    /**
     * Created on the thread that builds the controller, so zoomToNearestMarker runs on that
     * thread's looper.
     */
    private Handler handler = new Handler();

    /**
     * Stores already on the map. The contains test in addStoresToMap relies on Store equality to
     * skip duplicates.
     */
    private Collection<Store> mStores = new ArrayList<>();

    //=====================
    //      CODE
    //=====================
    public StoreLocatorController(BaseMapFragment fragment, int layoutId) {
        super(fragment, layoutId);
        myLocation = new MyLocation();
        setDefaultLocation();
    }

    @Override
    public void beforeInitialize(BaseMapFragment fragment) {
        // The fragment must be a StoreLocatorFragment, otherwise this cast throws.
        storeLocatorFragment = (StoreLocatorFragment) fragment;
        super.setUpMap(fragment, this, null);
        if (storeLocatorFragment.getActivity() != null) {
            locationManager = (LocationManager) storeLocatorFragment.getActivity().getSystemService(Context.LOCATION_SERVICE);
        }
        // Drops any earlier registration of this listener, so no stale update reaches
        // onLocationChanged.
        locationManager.removeUpdates(this);
    }

    @Override
    public void initViews(BaseMapFragment fragment) {
        // Views come from the fragment's root, which needs storeLocatorFragment already set by
        // beforeInitialize.
        mSearchStoreEditText = (CustomEditText) storeLocatorFragment.mRoot.findViewById(R.id.search_store_edit_text);
        mSearchStoreEditText.setOnEditorActionListener(this);

        mClearTextBtn = (CustomButton) storeLocatorFragment.mRoot.findViewById(R.id.clear_text_btn);

        // Only shows an alert; setup carries on without a network.
        if(!CommonUtils.isNetworkAvailable(Config.context)){
            CommonUtils.alertNetworkConnection(storeLocatorFragment.getActivity(), null, null, null);
        }
    }

    @Override
    public void initListeners() {
        // Marker listeners are attached only when the map exists, but the clear button is always
        // wired.
        if (mMap != null) {
            mMap.setOnMarkerClickListener(this);
            mMap.setOnInfoWindowClickListener(this);
        }
        mClearTextBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if(view == mClearTextBtn){
            // Clearing the text does not fire an editor action, so no search or redraw follows.
            mSearchStoreEditText.setText("");
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Each tap first tries to open the store dialog. The rest swaps the tapped marker for a
        // highlighted copy. Returning false at any exit lets the map also apply its default marker
        // behaviour.
        onInfoWindowClick(marker);
        // A tap on the marker that is already highlighted changes nothing more.
        if (marker.equals(mLastSelectedMarker)) {
            return false;
        }
        // Puts the earlier selection back as a normal icon with its saved alpha, then drops the
        // highlighted copy.
        if (mLastSelectedMarker != null) {
            addMarker(mLastSelectedMarker.getTitle(), R.drawable.store_icon, new LatLng(mLastSelectedMarker.getPosition().latitude, mLastSelectedMarker.getPosition().longitude), fLastLastSelectedMarkerAlpha);
            mLastSelectedMarker.remove();
            mLastSelectedMarker = null;
        }
        // Location pins are recognised by equal position and title, not by identity. Tapping one
        // leaves the selection cleared.
        if (mCurrenLocationMarker != null && mCurrenLocationMarker.getPosition().equals(marker.getPosition()) && mCurrenLocationMarker.getTitle().equals(marker.getTitle()))
            return false;
        if (mSearchedLocationMarker != null && mSearchedLocationMarker.getPosition().equals(marker.getPosition()) && mSearchedLocationMarker.getTitle().equals(marker.getTitle()))
            return false;
        // Saved before removal, so a store dimmed to 0.33 returns dimmed when it is deselected.
        fLastLastSelectedMarkerAlpha = marker.getAlpha();
        // The highlighted copy is always drawn at full opacity, at the same position, so later
        // dialog matching still works on it.
        mLastSelectedMarker = addMarker(marker.getTitle(), R.drawable.store_icon_selected, marker.getPosition());
        mLastSelectedMarker.showInfoWindow();
        marker.remove();

        if (mMap != null) {
            // Centres on the tapped store at zoom level 17.
            CameraUpdate myloc = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 17);
            mMap.moveCamera(myloc);
        }

        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Finds the store by case-insensitive name and by position at float precision. Only the
        // first match opens a dialog; with no match nothing is shown. Any failure is recorded, not
        // thrown.
        try {
            StoreLocatorDialogFragment storeLocatorDialog = new StoreLocatorDialogFragment();
            if (mStores != null) {
                for (Store store : mStores) {
                    if (store.getCompanyName().equalsIgnoreCase(marker.getTitle())) {
                        // Markers are placed at float precision, so compare at the same precision
                        LatLng markerLatLong = new LatLng(store.getLatitude().floatValue(), store.getLongitude().floatValue());
                        if (markerLatLong.equals(marker.getPosition())) {
                            mCurrentStore = store;
                            Bundle dialogBundle = new Bundle();
                            // Stored at float precision, the same as the marker positions.
                            LatLng destination = new LatLng(mCurrentStore.getLatitude().floatValue(), mCurrentStore.getLongitude().floatValue());

                            // The dialog reads these bundle keys; renaming one here needs the same
                            // change in StoreLocatorDialogFragment.
                            dialogBundle.putString("company_name", store.getCompanyName());
                            dialogBundle.putString("address_1", store.getAddress1());
                            dialogBundle.putString("address_2", store.getAddress2());
                            dialogBundle.putString("postal_code", store.getPostalCode());
                            dialogBundle.putString("country", store.getCountry());
                            dialogBundle.putString("city", store.getCity());
                            dialogBundle.putString("phone", store.getPhone());
                            dialogBundle.putString("email", store.getEmail());
                            dialogBundle.putString("internet", store.getInternet());
                            dialogBundle.putParcelable("destination", destination);
                            storeLocatorDialog.setArguments(dialogBundle);

                            // The dialog is shown only while the fragment is attached. Failures of
                            // show are recorded on their own.
                            if (storeLocatorFragment.isAdded()) {
                                try {
                                    storeLocatorDialog.show(storeLocatorFragment.getParentFragmentManager(), "StoreDialog");
                                } catch(Exception e){
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                            // Stops at the first matching store even if more share this name and
                            // position.
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    @Override
    public void resetMap() {
        super.resetMap();
        // A cleared map has no selected marker to redraw on the next marker click.
        mLastSelectedMarker = null;
    }

    @Override
    public void onMapClick(LatLng arg0) {
        // A tap on empty map deselects the same way onMarkerClick restores an earlier selection.
        if (mLastSelectedMarker != null) {
            addMarker(mLastSelectedMarker.getTitle(), R.drawable.store_icon, new LatLng(mLastSelectedMarker.getPosition().latitude, mLastSelectedMarker.getPosition().longitude), fLastLastSelectedMarkerAlpha);
            mLastSelectedMarker.remove();
            mLastSelectedMarker = null;
        }
    }


    /**
     * Parses the default coordinates from resources and, if a map exists, moves the camera there
     * at LOCATE_CITY_ZOOM. Any failure, including non-numeric text, is recorded and leaves the
     * static fields as they were, which is zero in a fresh process.
     */
    private void setDefaultLocation() {
        try {
            default_lat = Double.parseDouble(storeLocatorFragment.getResources().getString(R.string.default_lat).trim());
            default_lon = Double.parseDouble(storeLocatorFragment.getResources().getString(R.string.default_lon).trim());
            if (mMap != null) {
                CameraUpdate myloc = CameraUpdateFactory.newLatLngZoom(new LatLng(default_lat, default_lon), LOCATE_CITY_ZOOM);
                mMap.moveCamera(myloc);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Adds markers only for stores not yet in mStores, then redraws the location pins and
     * schedules the nearest-store zoom. onEditorAction passes mStores itself; every store is then
     * already present, so the loop adds nothing and only the pins are redrawn.
     */
    public void addStoresToMap(Collection<Store> stores) {
        try {
            for (Store store : stores) {
                if (!mStores.contains(store)) {
                    mStores.add(store);
                    float alpha = 1.f;
                    // Dimming rule: with the product filter enabled and productId 42, a store
                    // without the product gets alpha 0.33; with productId -1 every store stays at
                    // 1.0.
                    if (storeLocatorFragment.getFindProductInStoreEnabled() && !(getProductId() == -1) && !store.getIsProductAvailable()) {
                        alpha = 0.33f; // 33% opacity
                    }
                    // Positions are cut to float, so onInfoWindowClick compares at float
                    // precision.
                    Marker marker = addMarker(store.getCompanyName(), R.drawable.store_icon, new LatLng(store.getLatitude().floatValue(), store.getLongitude().floatValue()), alpha);
                    mAllMarkerList.add(marker);
                }
            }
            if (currentLocation != null) {
                // Replaces the current-location pin rather than adding a second one.
                addCurrentLocation(currentLocation);
                zoomToNearestMarkerIfNeed();
            }
            if (searchedLocation != null) {
                addSearchedLocation(searchedLocation);
                zoomToNearestMarkerIfNeed();
            }
        } catch (Exception e) {
            // Any error while drawing is recorded and logged, and the stores added before it stay
            // on the map.
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i("SpaApp", "AddStoresToMap Error " + e, e);
        }

    }

    /**
     * Debounce: a pending run is cancelled before a new one is posted, so a burst of calls within
     * 500 ms leads to one zoom 500 ms after the last call.
     */
    private void zoomToNearestMarkerIfNeed() {
        handler.removeCallbacks(zoomToNearestMarker);
        handler.postDelayed(zoomToNearestMarker, 500);
    }

    /**
     * Returns null when no map exists, and the marker is then not drawn.
     */
    private Marker addMarker(String locationTitle, int iconId, LatLng latlon, float alpha) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.title(locationTitle);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(iconId));
        markerOptions.alpha(alpha);
        LatLng latLng = new LatLng(latlon.latitude, latlon.longitude);
        markerOptions.position(latLng);
        if (mMap != null) {
            return mMap.addMarker(markerOptions);
        }
        return null;
    }

    /**
     * Full-opacity shortcut, used for highlighted markers.
     */
    private Marker addMarker(String locationTitle, int iconId, LatLng latlon) {
        return this.addMarker(locationTitle, iconId, latlon, 1.f);
    }

    private void addCurrentLocation(Location location) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.title(storeLocatorFragment.getResources().getString(R.string.current_location));
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_current_location));
        LatLng lanlon = new LatLng(location.getLatitude(), location.getLongitude());
        markerOptions.position(lanlon);
        if (mMap != null) {
            // Only one current-location pin is kept on the map.
            if (mCurrenLocationMarker != null) {
                mCurrenLocationMarker.remove();
            }
            mCurrenLocationMarker = mMap.addMarker(markerOptions);
        }
    }

    private void addSearchedLocation(Location location) {
        MarkerOptions markerOptions = new MarkerOptions();
        // The provider string of a searched location is the search text, set in
        // SearchForLocationByName, so the pin is titled with what the user typed.
        markerOptions.title(location.getProvider());
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_current_location));
        LatLng lanlon = new LatLng(location.getLatitude(), location.getLongitude());
        markerOptions.position(lanlon);
        if (mMap != null) {
            mSearchedLocationMarker = mMap.addMarker(markerOptions);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // A search needs non-empty text and either the search IME action or an Enter key-down. Any
        // other action, including empty text or a key-up, clears the searched location and
        // redraws. Returning false keeps the editor's default handling.
        if (v.getText().length() > 0 && (actionId == EditorInfo.IME_ACTION_SEARCH ||
                ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))) {
            // searchStarted is set while a search runs. An action in that time only clears it and
            // no search runs. The flag is cleared when the search finishes.
            if (!searchStarted) {
                searchStarted = true;
                // A search starts here; the flag stays set until onPostExecute, or until the
                // network check below fails.
                String location = v.getText().toString().trim();
                try {
                    // If the text parses as an int it is taken as a postcode and prefixed with the
                    // resource value, with a hyphen added only if the prefix has none. For
                    // example, prefix AB and input 1234 give AB-1234, and prefix AB- gives the
                    // same. Text outside int range is left unchanged.
                    Integer.parseInt(location);
                    final String postCodeNational = Config.context.getResources().getString(R.string.add_country_code_to_postcode);
                    if (!postCodeNational.isEmpty()) {
                        location = postCodeNational + (postCodeNational.contains("-") ? "" : "-") + location;
                    }
                } catch (NumberFormatException nfe) {

                }
                if (storeLocatorFragment.getActivity() != null && CommonUtils.isNetworkAvailable(storeLocatorFragment.getActivity())) {
                    SearchForLocationByName searchTask = new SearchForLocationByName();
                    searchTask.execute(location);
                } else {
                    // Resetting the flag lets the next action try again once a network is back.
                    searchStarted = false;
                    storeLocatorFragment.showNoInternetAlert();
                }
            } else {
                searchStarted = false;
            }
        } else {
            searchedLocation = null;
            addStoresToMap(mStores);
        }
        return false;
    }


    @Override
    public void onLocationChanged(Location location) {
        try {
            // One update is enough, so updates stop first. Any error while stopping is recorded
            // and the handling goes on.
            locationManager.removeUpdates(this);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        if (dialogFlagClick && mCurrentStore != null) {
            // The route runs from the selected store as the start to the reported location as the
            // destination.
            String url = "http://maps.google.com/maps?saddr=" + mCurrentStore.getLatitude() + "," + mCurrentStore.getLongitude() + "&daddr=" + location.getLatitude() + "," + location.getLongitude();
            Intents.openBrowser(Config.context, url);
            dialogFlagClick = false;
            CustomProgressbar.hideProgressBar();
        }
        // The zoom uses the stored currentLocation, which this method does not update.
        zoomToNearestMarkerIfNeed();
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }


    /**
     * Geocodes one search term in the background. The failure flag tells the toast whether the
     * geocoder threw or just found nothing.
     */
    private class SearchForLocationByName extends AsyncTask<String, Void, Address> {
        private boolean failure = false;
        private String searchedLocationName = "";

        @Override
        protected void onPreExecute() {
            // The progress bar shown here is hidden in onPostExecute on every path.
            CustomProgressbar.showProgressBar(storeLocatorFragment.getActivity(), false);
        }

        @Override
        protected Address doInBackground(String... params) {
            try {
                Geocoder geocoder = new Geocoder(storeLocatorFragment.getActivity());
                searchedLocationName = params[0];
                // At most one result is requested.
                List<Address> addresses = geocoder.getFromLocationName(params[0], 1); // to get address from name (can be postal code or city name)
                // if no address found, the caller shows that the location was not found
                return addresses.size() > 0 ? addresses.get(0) : null;
            } catch (Exception e) {
                e.printStackTrace();
                failure = true;
                return null;
            }
        }

        @Override
        protected void onPostExecute(Address address) {
            CustomProgressbar.hideProgressBar();
            // Cleared before anything else, so a new search can start even if the code below
            // fails.
            searchStarted = false;
            if (address != null) {
                // The search text becomes the provider name, which addSearchedLocation later uses
                // as the pin title.
                searchedLocation = new Location(searchedLocationName);
                searchedLocation.setLatitude(address.getLatitude());
                searchedLocation.setLongitude(address.getLongitude());

                // Keeps the camera on the searched place instead of jumping to the store nearest
                // the device.
                needZoomToNearestMarket = false;
                // The map and lists are cleared before fetching, so only stores around the new
                // centre are shown.
                resetMap();
                resetStores();
                GetLocationsTask getLocationsTask = new GetLocationsTask();
                getLocationsTask.execute();
                // Zoom level 7 is used when the address has exactly one line (max index 0).
                // Otherwise level 10 is used, including the -1 index that Address returns when it
                // has no lines.
                if (address.getMaxAddressLineIndex() == 0) {
                    if (mMap != null) {
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(address.getLatitude(), address.getLongitude()), 7));
                    }
                } else {
                    if (mMap != null) {
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(address.getLatitude(), address.getLongitude()), 10));
                    }
                }
            } else {
                try {
                    // The geolocation_failed text is used when the geocoder threw, and
                    // location_not_found when it returned no match.
                    Toast.makeText(storeLocatorFragment.getActivity(), failure ? storeLocatorFragment.getResources().getString(R.string.geolocation_failed) : storeLocatorFragment.getResources().getString(R.string.location_not_found), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    @Override
    public void gotLocation(final Location location) {
        if (currentLocation == null && storeLocatorFragment != null && storeLocatorFragment.getActivity() != null) {
            storeLocatorFragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mMap != null) {
                        if (location != null) {
                            CameraUpdate myloc = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), LOCATE_CITY_ZOOM);
                            mMap.moveCamera(myloc);
                            addCurrentLocation(location);
                            currentLocation = location;
                        }
                        resetMap();
                        resetStores();
                        GetLocationsTask getLocationsTask = new GetLocationsTask();
                        getLocationsTask.execute();
                        zoomToNearestMarkerIfNeed();
                    } else {
                        // Without a map nothing is stored, so the next call takes the first-call
                        // branch again.
                        LoggingFunctions.printLogE("WL", "No Current Location found");
                    }
                }
            });
        } else if (currentLocation != null && storeLocatorFragment != null && storeLocatorFragment.getActivity() != null) {
            storeLocatorFragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mMap != null) {
                        CameraUpdate myloc = CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), LOCATE_CITY_ZOOM);
                        mMap.moveCamera(myloc);
                    }
                }
            });
        } else {
            LoggingFunctions.printLogE("WL", "StoreLocatorActivity is Null");
        }
    }


    /**
     * With silent true, a missing network gives no alert; a location is requested only when a
     * network exists.
     */
    public void getCurrentLocation(boolean silent) {
        if (CommonUtils.isNetworkAvailable(storeLocatorFragment.getActivity())) {
            myLocation.getLocation(storeLocatorFragment.getActivity(), this, silent);
        } else {
            if (!silent){
                storeLocatorFragment.showNoInternetAlert();
            }
        }
    }

    @Override
    public int getProductId() {
        return productId;
    }

    @Override
    public void setProductId(int productId) {
        this.productId = productId;
    }

    /**
     * Returns the live collection, not a copy, so changes show up on the map state.
     */
    public Collection<Store> getStores() {
        return mStores;
    }

    /**
     * Only the lists are cleared; markers stay drawn unless resetMap runs too, which is why
     * callers call resetMap first.
     */
    public void resetStores() {
        mStores.clear();
        mAllMarkerList.clear();
    }

    /**
     * Each run fetches the stores inside a box around one centre and returns them, or returns null
     * on any failure. A new instance is needed for each run.
     */
    private class GetLocationsTask extends AsyncTask<Void, Void, Collection<Store>> {
        public GetLocationsTask() {
            // The constructor runs on the calling thread. It shares the lock with doInBackground,
            // so one task's reset cannot interleave with another task's use of the bounds.
            synchronized (StoreLocatorController.this) {
                max_lat = 90.0;
                max_lon = 180.0;
                min_lat = (-90.0);
                min_lon = (-180.0);
            }
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Collection<Store> doInBackground(Void... params) {
            publishProgress();
            if (storeLocatorFragment != null && storeLocatorFragment.getActivity() != null) {
                // Centre precedence: searchedLocation over currentLocation over the defaults. For
                // example, with both set, the searched point wins.
                Double param_lat = default_lat;
                Double param_lon = default_lon;
                if (currentLocation != null) {
                    param_lat = currentLocation.getLatitude();
                    param_lon = currentLocation.getLongitude();
                }
                if (searchedLocation != null) {
                    param_lat = searchedLocation.getLatitude();
                    param_lon = searchedLocation.getLongitude();
                }

                Map<String, String> parmaterMap = new HashMap<>();
                synchronized (StoreLocatorController.this) {
                    // When nrOfKm is 0, the box stays at the whole globe, from -90 to 90 latitude
                    // and from -180 to 180 longitude.
                    if (storeLocatorFragment.getResources().getInteger(R.integer.nrOfKm) != 0) {
                        getLatLonValues(param_lat, param_lon, storeLocatorFragment.getResources().getInteger(R.integer.nrOfKm));
                    }

                    parmaterMap.put("minLon", min_lon.toString());
                    parmaterMap.put("maxLon", max_lon.toString());
                    parmaterMap.put("minLat", min_lat.toString());
                    parmaterMap.put("maxLat", max_lat.toString());
                }

                // The product filter is sent only when the feature is enabled and productId is not
                // -1, the same rule that dims markers.
                if (storeLocatorFragment.getFindProductInStoreEnabled() && !(getProductId() == -1)) {
                    // Product Id if filter for just stores having that product is applied
                    parmaterMap.put("productId", String.valueOf(getProductId()));
                }

                // The parameters are appended after appId with ampersands. Their order follows
                // HashMap iteration, not insertion.
                String URL = storeLocatorFragment.getActivity().getString(R.string.api_calls_base_url) + "stores?appId=" + WhiteLabelApplication.getInstance().getAppId();
                URL = addParametersToUrlString(URL, parmaterMap);

                InputStream stream = null;
                List<Store> stores;
                try {
                    URLConnection urlConnection = new URL(URL).openConnection();
                    stream = urlConnection.getInputStream();
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    // The load-external-dtd feature is parser-specific, so an unrecognised feature
                    // is ignored and parsing goes on.
                    spf.setValidating(false);

                    try {
                        spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    } catch (SAXNotRecognizedException e) {

                    }

                    SAXParser parser = spf.newSAXParser();
                    XMLReader reader = parser.getXMLReader();
                    // Do not resolve external entities; not every parser supports these features
                    try {
                        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (SAXNotRecognizedException | SAXNotSupportedException e) {

                    }
                    // StoreLocationsParser collects the stores as SAX events stream by, and
                    // getStores returns them once parse has finished.
                    StoreLocationsParser handler = new StoreLocationsParser();
                    reader.setContentHandler(handler);
                    reader.parse(new InputSource(stream));
                    stores = handler.getStores();
                } catch (Throwable e) {
                    try {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    } finally {
                        // closes the stream without throwing
                        IOUtils.closeQuietly(stream);
                    }
                    return null;
                }
                IOUtils.closeQuietly(stream);
                return stores;
            } else {
                LoggingFunctions.printLogE("WL", "StoreLocatorController GetLocationTask Fragment is null");
                return null;
            }
        }


        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Collection<Store> result) {
            super.onPostExecute(result);
            // The result is dropped if the fragment is no longer attached. The progress bar is
            // hidden on both outcomes.
            if (storeLocatorFragment != null && storeLocatorFragment.isAdded()) {
                storeLocatorFragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CustomProgressbar.hideProgressBar();
                    }
                });
                if (result != null) {
                    addStoresToMap(result);
                    // addStoresToMap may already have scheduled the zoom, but the debounce runs it
                    // only once.
                    zoomToNearestMarkerIfNeed();
                } else {
                    Toast.makeText(storeLocatorFragment.getActivity(), R.string.failed_to_fetch_stores, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    public void getLatLonValues(double oblat, double oblon, int nrOfKm) {
        // Converts a radius in kilometres to degrees, using about 111 km per degree, so 0.009
        // degrees is roughly 1 km. For example, nrOfKm = 10 gives an offset of 0.09, and a centre
        // at latitude 50.0 yields the range 49.91 to 50.09. The longitude offset is widened by
        // 1/cos(latitude). The results overwrite the shared bounds fields that GetLocationsTask reads.
        double rLong = nrOfKm * 0.009;
        // Near the equator the divisor is about 1. At latitude 60, cos gives 0.5, so 10 km becomes
        // a longitude offset of 0.18 instead of 0.09.
        double rLon = rLong / Math.cos(Math.toRadians(oblat));
        min_lat = oblat - rLong;
        max_lat = oblat + rLong;
        min_lon = oblon - rLon;
        max_lon = oblon + rLon;
    }

    /**
     * Each entry is added as an ampersand, the key, an equals sign and the value, with the value
     * used as it is. For example, minLat 49.91 adds &minLat=49.91.
     */
    private String addParametersToUrlString(String URL, Map<String, String> parmaterMap) {
        String parameters = "";
        for (String key : parmaterMap.keySet()) {
            parameters += "&" + key + "=" + parmaterMap.get(key);
        }
        return URL + parameters;
    }


    /**
     * The stores are fetched again without clearing anything; addStoresToMap skips stores already
     * present, so only new ones get markers.
     */
    public void reloadLocations() {
        GetLocationsTask getLocationsTask = new GetLocationsTask();
        getLocationsTask.execute();
    }



}
