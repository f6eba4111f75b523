/*
 * Sorts device pairs by their integer second value from highest to lowest, putting null pairs
 * last.
 */
package com.evvotec.android.utils;

import android.bluetooth.BluetoothDevice;

import java.util.Comparator;

public class SignalComparator implements Comparator<MutablePair<BluetoothDevice, Integer>> {

    @Override
    public int compare(MutablePair<BluetoothDevice, Integer> deviceA, MutablePair<BluetoothDevice, Integer> deviceB) {
        if(deviceA == null && deviceB == null)
            return 0;
        if(deviceA == null)
            return 1;
        if(deviceB == null)
            return -1;

        // Example: seconds of -40 and -70 give -70 - (-40) = -30, so -40 sorts first.
        return (deviceB.second - deviceA.second);
    }
}
