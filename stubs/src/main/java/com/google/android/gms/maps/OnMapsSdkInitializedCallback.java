package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps SDK's initialisation callback (see {@link MapsInitializer}).
 */
public interface OnMapsSdkInitializedCallback {

    void onMapsSdkInitialized(MapsInitializer.Renderer renderer);
}
