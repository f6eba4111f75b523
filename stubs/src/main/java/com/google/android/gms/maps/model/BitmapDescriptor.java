package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK's marker image (see {@link BitmapDescriptorFactory}): the plain
 * map draws no markers, so it holds nothing.
 */
public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
