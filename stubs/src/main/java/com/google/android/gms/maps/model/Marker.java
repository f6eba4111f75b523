package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for the Google Maps SDK's marker (see {@link com.google.android.gms.maps.GoogleMap}):
 * what it was added with, and its removal from the map's markers.
 */
public final class Marker {

    private final LatLng position;
    private final String title;
    private final float alpha;
    private final List<Marker> mapMarkers;

    /** Made by the map, which passes the list of its markers that {@link #remove()} leaves. */
    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.alpha = options.getAlpha();
        this.mapMarkers = mapMarkers;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public float getAlpha() {
        return alpha;
    }

    public void remove() {
        mapMarkers.remove(this);
    }

    public void showInfoWindow() {
    }
}
