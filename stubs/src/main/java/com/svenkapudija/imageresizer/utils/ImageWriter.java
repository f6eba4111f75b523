package com.svenkapudija.imageresizer.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the image-resizer library's ImageWriter (not served by any registry reached
 * here): writes a bitmap to a file as a JPEG.
 */
public class ImageWriter {

    private static final int JPEG_QUALITY = 100;

    public static void writeToFile(Bitmap bitmap, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new IOException("Could not write " + file + " as JPEG");
            }
        } finally {
            out.close();
        }
    }
}
