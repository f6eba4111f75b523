package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK's marker image (see {@link BitmapDescriptorFactory}): names the
 * drawable resource the marker is drawn with.
 */
public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
