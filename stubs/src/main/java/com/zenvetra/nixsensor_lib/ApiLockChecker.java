package com.zenvetra.nixsensor_lib;

import android.content.Context;

/**
 * ApiLockChecker
 *
 * Stand-in for the sensor's API lock, a licence check that ties a sensor to the apps allowed to
 * use it. The real check cannot be had here and no key is made for it: both checks always
 * refuse, so a connected sensor ends in IDeviceListener.onApiLocked and is disconnected.
 */
class ApiLockChecker
{
    static boolean checkNote(Context context, String note)
    {
        return false;
    }

    static boolean checkSerialNumber(Context context, String serial)
    {
        return false;
    }
}
