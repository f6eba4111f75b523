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
        try {
            return getImageRotation(new ExifInterface(path));
        } catch (IOException e) {
            return 0;
        }
    }

    /** The same for EXIF data already read, as from a content Uri's stream. */
    static int getImageRotation(ExifInterface exif) {
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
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
