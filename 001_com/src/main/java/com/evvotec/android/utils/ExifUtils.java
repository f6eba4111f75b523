package com.evvotec.android.utils;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * Reads how far a photo file must be turned to stand upright, from its EXIF orientation tag.
 */
public class ExifUtils {

    /**
     * Returns 0, 90, 180 or 270 degrees; 0 when the file has no orientation or cannot be read.
     */
    public static int getImageRotation(String path) {
        int orientation;
        try {
            orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            return 0;
        }
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
