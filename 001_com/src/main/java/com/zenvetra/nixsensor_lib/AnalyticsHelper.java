/*
 * Builds Google Analytics events with HitBuilders.EventBuilder and sends them through a Tracker
 * the caller supplies, one each for a device connection, a colour scan and a spectral scan. Every
 * event uses the sdkUuid string resource as its action and packs its details into a
 * comma-separated label. The file also converts between little-endian byte pairs and shorts.
 */
package com.zenvetra.nixsensor_lib;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * AnalyticsHelper
 *
 * Helper class to condense code related to Google Analytics
 */
public class AnalyticsHelper
{
    /**
     * Reads the sdkUuid string resource on every call, so each event sent by this helper carries
     * the same action.
     */
    private static String getUuid(Context context)
    {
        return context.getString(R.string.sdkUuid);
    }

    static void sendDeviceConnected(Context context, Tracker tracker, NixDeviceCommon device)
    {
        String label = String.format(Locale.CANADA,"%s,%s,%s", device.getDeviceTypeString(), device.getFirmwareRevision(), device.getNote());
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("device_connected")
                .setAction(getUuid(context))
                .setLabel(label)
                .build());
    }

    static void sendColorScanned(Context context, Tracker tracker, NixScannedColor scannedColor, NixDevice nixDevice)
    {
        double[] lab = scannedColor.toLabValue();
        // Locale.CANADA makes %.2f use '.' as the decimal mark, so the commas only split fields.
        // The reference ID is four-digit upper-case hex. For example, Lab {52.345, -3.1, 10} with
        // ID 4 gives "52.35,-3.10,10.00,0004," then the device type.
        String label = String.format(Locale.CANADA, "%.2f,%.2f,%.2f,%04X,%s", lab[0], lab[1], lab[2], scannedColor.referenceId, nixDevice.getDeviceTypeString());
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("color_scanned")
                .setAction(getUuid(context))
                .setLabel(label)
                .setValue(scannedColor.referenceId)
                .build());
    }

    static void sendSpectralScanned(Context context, Tracker tracker, NixScannedSpectralData spectralData, NixSpectroDevice spectroDevice)
    {
        // Always D50 with the 1931 observer, which is ID 4, whatever the device. The label then
        // ends with the device type and its scan count.
        int referenceId = ReferenceWhite.getReferenceId(ReferenceWhite.Illuminant.D50, ReferenceWhite.Observer.CIE1931);
        double[] lab = spectralData.labValue(referenceId);
        String label = String.format(Locale.CANADA, "%.2f,%.2f,%.2f,%04X,%s,%d", lab[0], lab[1], lab[2], referenceId, spectroDevice.getDeviceTypeString(), spectroDevice.getScanCount());
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("color_scanned")
                .setAction(getUuid(context))
                .setLabel(label)
                .setValue(referenceId)
                .build());
    }

    /**
     * Only an array of exactly two bytes is converted; null or any other length gives null. The
     * first byte is the low one, so {0x34, 0x12} gives 0x1234, which is 4660.
     */
    static Short bytesToShort(byte[] bytes)
    {
        if (bytes != null && bytes.length == 2)
        {
            ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            return bb.getShort();
        }
        else
        {
            return null;
        }
    }

    /**
     * Masking keeps bits 8–15 after the sign extension of the short, so (short)0xABCD gives 0xAB.
     */
    static byte highByte(short shortValue)
    {
        return (byte)((shortValue & 0xFF00) >> 8);
    }
    /**
     * With highByte, builds {lowByte(s), highByte(s)}, which bytesToShort turns back into s.
     */
    static byte lowByte(short shortValue)
    {
        return (byte)(shortValue & 0xFF);
    }

    // Always allows
    static boolean isPermitted(Context context, String key)
    {
        return true;
    }

    // Always allows
    static boolean isEnabled(Context context, String key)
    {
        return true;
    }
}
