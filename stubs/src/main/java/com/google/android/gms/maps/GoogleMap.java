package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Google Maps SDK's map (the real one needs Google Play services and Google's
 * map servers): it draws nothing, but keeps the markers it is given, the camera position and the
 * marker listener, and hands a marker tap that a run asks for ({@link #clickMarker}) to the
 * listener as a user's tap on the real map would be.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    /** Zoom levels the camera stays within, and the width of the whole world at zoom 0 in dp. */
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static final double WORLD_DP_AT_ZOOM_0 = 256;

    public interface InfoWindowAdapter {
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private OnMarkerClickListener onMarkerClickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    /** The markers now on the map, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    public void clear() {
        markers.clear();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds == null) {
            cameraPosition = new CameraPosition(update.target, clampZoom(update.zoom));
        } else {
            cameraPosition = new CameraPosition(update.bounds.getCenter(), zoomToFit(update.bounds, update.padding));
        }
    }

    /** Moves at once: the plain map has nothing to animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * A tap on a marker: the listener answers first; unless it consumed the tap, the map centres
     * on the marker and shows its info window.
     */
    public void clickMarker(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        cameraPosition = new CameraPosition(marker.getPosition(), cameraPosition.zoom);
        marker.showInfoWindow();
    }

    /**
     * The largest zoom at which the bounds fit in the map view less the padding on each side, in
     * the Web Mercator projection the real map uses.
     */
    private float zoomToFit(LatLngBounds bounds, int padding) {
        double worldPx = WORLD_DP_AT_ZOOM_0 * view.getResources().getDisplayMetrics().density;
        double width = Math.max(1, view.getWidth() - 2 * padding);
        double height = Math.max(1, view.getHeight() - 2 * padding);
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        double latSpan = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
        double zoomX = log2(width / (worldPx * lngSpan / 360));
        double zoomY = log2(height / (worldPx * latSpan));
        return clampZoom((float) Math.min(zoomX, zoomY));
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85, Math.min(85, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
