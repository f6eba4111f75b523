package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK's marker image factory (the real one needs the map to be
 * initialised through Google Play services).
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }
}
