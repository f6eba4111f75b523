package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps SDK's map controls settings (see {@link GoogleMap}): keeps what
 * it is set to.
 */
public final class UiSettings {

    private boolean zoomControlsEnabled;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
