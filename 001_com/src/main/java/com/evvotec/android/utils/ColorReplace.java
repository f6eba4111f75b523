/*
 * Recolouring of premasked room pictures that keeps the photo's light and shadow, with the same
 * shading rule as the Paint screen and the Colour Replace tap (FloodFillColorReplace.shade).
 */
package com.evvotec.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evvotec.android.customviews.colorreplace.FloodFillColorReplace;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ColorReplace {

    /** Photos are decoded with their longest side at most this long. */
    private static final int MAX_SIDE = 2048;

    /**
     * Paints the room photo at sourcePath in color (0xRRGGBB; alpha is ignored) where the mask at
     * maskPath allows it, and writes the result to outputPath (PNG when the name ends in .png,
     * else JPEG). Mask convention: a mask pixel's paint strength is its opacity times its
     * brightness, so opaque white is painted fully and black or transparent is left as in the
     * photo; in-between values blend, which softens the edges. A mask of another size is scaled
     * to the photo.
     */
    public static void preMasked(Context ctx, String sourcePath, String maskPath, String outputPath, int color) throws IOException {
        Bitmap photo = decode(sourcePath);
        int width = photo.getWidth(), height = photo.getHeight();
        Bitmap mask = decode(maskPath);
        if (mask.getWidth() != width || mask.getHeight() != height) {
            mask = Bitmap.createScaledBitmap(mask, width, height, true);
        }
        int[] pixels = new int[width * height];
        int[] maskPixels = new int[width * height];
        photo.getPixels(pixels, 0, width, 0, 0, width, height);
        mask.getPixels(maskPixels, 0, width, 0, 0, width, height);

        float[] strength = new float[pixels.length];
        double weightedLuminance = 0, totalStrength = 0;
        for (int i = 0; i < pixels.length; i++) {
            int m = maskPixels[i];
            int brightness = Math.max((m >> 16) & 0xFF, Math.max((m >> 8) & 0xFF, m & 0xFF));
            strength[i] = ((m >>> 24) / 255f) * (brightness / 255f);
            weightedLuminance += strength[i] * FloodFillColorReplace.luminance(pixels[i]);
            totalStrength += strength[i];
        }
        if (totalStrength > 0) {
            int meanLuminance = (int) Math.round(weightedLuminance / totalStrength);
            for (int i = 0; i < pixels.length; i++) {
                if (strength[i] > 0) {
                    pixels[i] = FloodFillColorReplace.blend(pixels[i], FloodFillColorReplace.shade(pixels[i], color, meanLuminance), strength[i]);
                }
            }
        }
        Bitmap result = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(outputPath)) {
            boolean png = outputPath.toLowerCase().endsWith(".png");
            result.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, png ? 100 : 95, out);
        }
    }

    private static Bitmap decode(String path) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + path);
        }
        return bitmap;
    }
}
