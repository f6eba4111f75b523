package com.evvotec.android.cache;

import android.content.Context;

import java.io.File;

/**
 * Empties the file cache (downloaded JSON and images), e.g. when another app id is chosen.
 */
public class ClearCache {

    /**
     * Deletes the cache folder that FileCache fills, with all its files.
     */
    public static void deleteCache(Context context) {
        org.apache.commons.io.FileUtils.deleteQuietly(new File(context.getCacheDir(), "cache"));
    }
}
