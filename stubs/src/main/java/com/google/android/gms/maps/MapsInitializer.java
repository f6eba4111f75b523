package com.google.android.gms.maps;

import android.content.Context;

/**
 * Stand-in for the Google Maps SDK initialiser (the real SDK needs Google Play services, which
 * this build does not have): there is nothing to load, so it reports at once that the renderer
 * asked for is in use.
 */
public final class MapsInitializer {

    /** The value the real initialiser returns on success. */
    private static final int SUCCESS = 0;

    public enum Renderer { LATEST, LEGACY }

    private MapsInitializer() {
    }

    public static int initialize(Context context, Renderer preferredRenderer,
            OnMapsSdkInitializedCallback callback) {
        if (callback != null) {
            callback.onMapsSdkInitialized(preferredRenderer != null ? preferredRenderer : Renderer.LATEST);
        }
        return SUCCESS;
    }
}
