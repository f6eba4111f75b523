package com.zenvetra.nixsensor_lib;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;

/**
 * NixUtils
 *
 * The names NixSpectroDevice uses for the byte helpers and events of AnalyticsHelper
 */
class NixUtils
{
    static byte lowByte(short shortValue)
    {
        return AnalyticsHelper.lowByte(shortValue);
    }

    static byte highByte(short shortValue)
    {
        return AnalyticsHelper.highByte(shortValue);
    }

    static Short bytesToShort(byte[] bytes)
    {
        return AnalyticsHelper.bytesToShort(bytes);
    }

    // Called whether analytics is on or not: without a tracker nothing is sent
    static void trackScan(Context context, Tracker tracker, NixScannedSpectralData spectralData, NixSpectroDevice spectroDevice)
    {
        if (tracker != null)
        {
            AnalyticsHelper.sendSpectralScanned(context, tracker, spectralData, spectroDevice);
        }
    }

    static void trackDevice(Context context, Tracker tracker, NixSpectroDevice spectroDevice)
    {
        if (tracker != null)
        {
            AnalyticsHelper.sendDeviceConnected(context, tracker, spectroDevice);
        }
    }
}
