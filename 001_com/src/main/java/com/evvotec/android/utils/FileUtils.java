package com.evvotec.android.utils;

import java.io.File;
import java.io.IOException;

/**
 * File copy and delete by path, used by the cache downloaders to keep a backup of a cache file.
 */
public class FileUtils {

    /**
     * Copies srcPath over dstPath; a missing source throws.
     */
    public static void copy(String srcPath, String dstPath) throws IOException {
        org.apache.commons.io.FileUtils.copyFile(new File(srcPath), new File(dstPath));
    }

    /**
     * Deletes the file at path; a file that is not there is left as it is.
     */
    public static void delete(String path) throws IOException {
        File file = new File(path);
        if (file.exists() && !file.delete()) {
            throw new IOException("Cannot delete " + path);
        }
    }
}
