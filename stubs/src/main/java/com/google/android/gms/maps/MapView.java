package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

/**
 * Stand-in for the Google Maps SDK's map view (the real one draws map tiles fetched from Google's
 * servers through Google Play services): a plain coloured area that owns the {@link GoogleMap}
 * holding the markers and camera.
 */
public class MapView extends FrameLayout {

    private static final int PLAIN_MAP_COLOUR = Color.rgb(0xDD, 0xE6, 0xD5);

    private final GoogleMap map = new GoogleMap(this);

    public MapView(Context context) {
        super(context);
        setBackgroundColor(PLAIN_MAP_COLOUR);
    }

    GoogleMap getMap() {
        return map;
    }
}
