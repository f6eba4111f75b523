package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK's marker description (see
 * {@link com.google.android.gms.maps.GoogleMap#addMarker}).
 */
public final class MarkerOptions {

    private LatLng position;
    private String title;
    private String snippet;
    private float alpha = 1f;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        // The icon is dropped here, while the Maps SDK keeps it and returns it from getIcon.
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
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
}
