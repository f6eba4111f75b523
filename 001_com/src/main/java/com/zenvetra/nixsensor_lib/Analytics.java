/*
 * Forwards NixDevice's scan and connection events to AnalyticsHelper unchanged and passes the
 * tracker on as given; NixUtils, by contrast, skips the call when the tracker is null.
 */
package com.zenvetra.nixsensor_lib;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;

/**
 * Analytics
 *
 * The names NixDevice uses for the AnalyticsHelper events
 */
class Analytics
{
    static void logScan(Context context, Tracker tracker, NixScannedColor scannedColor, NixDevice nixDevice)
    {
        AnalyticsHelper.sendColorScanned(context, tracker, scannedColor, nixDevice);
    }

    static void logDeviceConnected(Context context, Tracker tracker, NixDevice nixDevice)
    {
        AnalyticsHelper.sendDeviceConnected(context, tracker, nixDevice);
    }
}
