package com.evvotec.android.utils;

import android.content.Context;

/**
 * Keeps the application context that WhiteLabelApplication hands in, for code that has no context
 * of its own.
 */
public class ContextHolder {
    private static Context context;

    public static void setContext(Context context) {
        ContextHolder.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
