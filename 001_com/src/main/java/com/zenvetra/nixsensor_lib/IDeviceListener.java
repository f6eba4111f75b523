package com.zenvetra.nixsensor_lib;

import java.util.ArrayList;

/**
 * IDeviceListener
 *
 * Events of one connected sensor, delivered on the main thread
 */
public interface IDeviceListener
{
    void onDeviceDisconnected();

    void onApiLocked(String serial);

    void onConnectingStarted();

    void onDeviceReady();

    void onBatteryChanged();

    void onUsbConnectionChanged();

    void onBluetoothError(int errorCode, String text);

    void onScanProgress(int status, String msg);

    void onScanComplete(ArrayList<NixScannedColor> colors, ArrayList<NixScannedSpectralData> spectralData);
}
