package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps SDK's map fragment (the real map never becomes ready without
 * Google Play services): it shows a plain {@link MapView} and hands its {@link GoogleMap} to each
 * {@link OnMapReadyCallback} on the main thread once the view exists.
 */
public class SupportMapFragment extends Fragment {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waitingCallbacks = new ArrayList<>();
    private MapView mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(inflater.getContext());
        deliverMap();
        return mapView;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        waitingCallbacks.add(callback);
        deliverMap();
    }

    /** Posts the map to the callbacks waiting for it, once the map view exists. */
    private void deliverMap() {
        if (mapView == null) {
            return;
        }
        final GoogleMap map = mapView.getMap();
        for (final OnMapReadyCallback callback : waitingCallbacks) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapReady(map);
                }
            });
        }
        waitingCallbacks.clear();
    }
}
