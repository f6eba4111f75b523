package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps SDK's map controls settings (see {@link GoogleMap}): the plain
 * map shows no controls.
 */
public final class UiSettings {

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
