package com.zenvetra.nixsensor_lib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * For the tests of what lies behind the sensor's API lock, which always refuses: a connection
 * whose setup ends in the ready state and tells its listener so, without the lock's check (the way
 * NixDeviceTest starts behind it).
 */
public class NixDeviceBehindLock extends NixDevice {

    public NixDeviceBehindLock(Context context, BluetoothDevice device, IDeviceListener listener) {
        super(context, device, listener);
    }

    @Override
    void onReady() {
        deviceListener.onDeviceReady();
    }
}
