/*
 * Holds the application context assigned at start-up and parses the virtual fandeck id string
 * resource as an integer.
 */
package com.evvotec.android.application;

import android.content.Context;

import com.evvotec.android.R;

public class Config {
    public static Context context;

    public static int getVirtualFandeckId() {
        return Integer.valueOf(context.getString(R.string.virtual_fandeck_id));
    }


}
