/*
 * Sets up a map screen's controller. The constructor runs the init hooks and stores the product id
 * between them, and setUpMap records the fragment, the listener controller and an optional
 * info-window adapter and then requests the map once. onMapReady turns on zoom controls, installs
 * the adapter and routes marker, info-window and map clicks to the stored controller. Markers
 * added through addMarkerToMap extend a caller's bounds builder, and focusMapCameraOn fits the
 * camera to a list of points.
 */
package com.evvotec.android.screens.common;

import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evvotec.android.interfaces.MapControllerInit;

import java.util.List;

public abstract class BaseMapController implements MapControllerInit, View.OnClickListener, GoogleMap.OnMarkerClickListener,
		GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener, OnMapReadyCallback {
	private BaseMapFragment baseMapFragment;
	private BaseMapController baseMapController;
	private static final LatLng DEFAULT_LAT_LONG = new LatLng(0, 0);

	public LatLngBounds bounds;
	public GoogleMap mMap;
	private GoogleMap.InfoWindowAdapter infoWindowAdapter;
	int productId;

	public BaseMapController(BaseMapFragment baseFragment, int productId) {
		beforeInitialize(baseFragment);
		// Stored before initViews and initListeners run, so both can read it.
		setProductId(productId);
		initViews(baseFragment);
		initListeners();
	}

	public void setUpMap(BaseMapFragment baseMapFragment, BaseMapController baseMapController,
			GoogleMap.InfoWindowAdapter infoWindowAdapter) {
		this.baseMapFragment = baseMapFragment;
		this.baseMapController = baseMapController;
		this.infoWindowAdapter = infoWindowAdapter;
		// The map is requested only while none is held; after onMapReady, later calls just update
		// the stored fields.
		if (mMap == null) {
			baseMapFragment.getMapAsync(this);
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		if (googleMap == null) {
			return;
		}

		mMap = googleMap;
		mMap.getUiSettings().setZoomControlsEnabled(true);
		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		if (infoWindowAdapter != null) {
			mMap.setInfoWindowAdapter(infoWindowAdapter);
		}
		// Clicks go to the controller passed to setUpMap, which may not be this one.
		mMap.setOnMarkerClickListener(baseMapController);
		mMap.setOnInfoWindowClickListener(baseMapController);
		mMap.setOnMapClickListener(baseMapController);

		// Bounds start as the single point (0, 0) until focusMapCameraOn replaces them.
		bounds = new LatLngBounds.Builder().include(DEFAULT_LAT_LONG).build();
		boundMapViewToPin(baseMapFragment);
	}

	public void boundMapViewToPin(BaseMapFragment baseMapFragment) {
		baseMapFragment.getView();
	}

	/**
	 * Adds marker to the map
	 *
	 * @param builder
	 *            to bound map view to the marker
	 * @param link
	 *            of marker
	 * @param title
	 *            of the marker
	 * @param snippet
	 *            of the marker
	 * @param icon
	 *            of the marker
	 */
	public Marker addMarkerToMap(LatLngBounds.Builder builder, LatLng link, String title, String snippet,
			BitmapDescriptor icon) {
		// Requires onMapReady to have run, as mMap is used without a null check.
		Marker marker = mMap
				.addMarker(new MarkerOptions().position(link).title(title).snippet(snippet).icon(icon));
		// The caller owns the builder and builds the final bounds from it.
		builder.include(link);
		return marker;
	}
	
	public void resetMap() {
		if (mMap != null) {
			mMap.clear();
		}
	}

	/**
	 * Bound map view points on the given list of {@link LatLng}
	 * 
	 * @param llPoints
	 *            List of lat/long to bound view across
	 */
	public void focusMapCameraOn(List<LatLng> llPoints) {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		// An empty list leaves the builder without points, and build() then throws.
		for (LatLng ll : llPoints) {
			builder.include(ll);
		}
		bounds = builder.build();

		// Moves without animation, keeping 50 px of padding around the points.
		mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
	}

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId) {
		Log.i("SpaApp", "BaseMapController setProductId "+productId);
		this.productId = productId;
	}
}
