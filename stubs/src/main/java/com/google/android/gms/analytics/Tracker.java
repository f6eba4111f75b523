package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for a Google Analytics tracker: hits are written to the log and go nowhere else.
 */
public class Tracker {
    private String appVersion;

    Tracker() {
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void send(Map<String, String> hit) {
        Log.d("Tracker", "hit (app " + appVersion + "): " + hit);
    }
}
