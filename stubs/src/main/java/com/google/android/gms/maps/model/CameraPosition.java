package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK's camera position (see
 * {@link com.google.android.gms.maps.GoogleMap#getCameraPosition()}): where the camera looks and
 * at which zoom level.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
