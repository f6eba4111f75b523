package com.evvotec.android.utils;

import android.util.Log;

public class LoggingFunctions {

    /**
     * LEGACY FUNCTION WHICH ALLOWS THE APPLICATION TO PRINT DEBUGGING
     * TEXT IN THE FILTERED LOGCAT
     *
     * @param cmsg = string to be printed out
     */
    public static void syso(String cmsg) {
        System.out.println(cmsg);
    }

    /**
     *
     * Will output the relative tagged string to the log as an error
     *
     * @param cltag = tag for the class that needs to generate the log info
     * @param cmsg = string to be printed out
     */
    public static void printLogE(String cltag, String cmsg) {
        Log.e(cltag, cmsg);
    }
}
