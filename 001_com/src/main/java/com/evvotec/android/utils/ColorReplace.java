/*
 * Recolouring that keeps a photo's light and shadow. A recoloured pixel is the new colour with
 * each channel shifted by how far the pixel's luminance lies from the mean luminance of the area
 * being painted, so the area's average shows the chosen colour itself, shadows show it darker and
 * highlights lighter. The same rule serves the premasked Impressions pictures, the Paint screen
 * and the Colour Replace tap.
 */
package com.evvotec.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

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
            weightedLuminance += strength[i] * luminance(pixels[i]);
            totalStrength += strength[i];
        }
        if (totalStrength > 0) {
            int meanLuminance = (int) Math.round(weightedLuminance / totalStrength);
            for (int i = 0; i < pixels.length; i++) {
                if (strength[i] > 0) {
                    pixels[i] = blend(pixels[i], shade(pixels[i], color, meanLuminance), strength[i]);
                }
            }
        }
        Bitmap result = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(outputPath)) {
            boolean png = outputPath.toLowerCase().endsWith(".png");
            result.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, png ? 100 : 95, out);
        }
    }

    /** Rec. 601 luminance, 0..255. */
    public static int luminance(int rgb) {
        return (299 * ((rgb >> 16) & 0xFF) + 587 * ((rgb >> 8) & 0xFF) + 114 * (rgb & 0xFF)) / 1000;
    }

    /** color (RGB) carrying the pixel's light or shadow relative to meanLuminance; opaque. */
    public static int shade(int pixel, int color, int meanLuminance) {
        int offset = luminance(pixel) - meanLuminance;
        int r = clamp(((color >> 16) & 0xFF) + offset);
        int g = clamp(((color >> 8) & 0xFF) + offset);
        int b = clamp((color & 0xFF) + offset);
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /** from mixed toward to by t (0..1); opaque. */
    public static int blend(int from, int to, float t) {
        int r = Math.round(((from >> 16) & 0xFF) * (1 - t) + ((to >> 16) & 0xFF) * t);
        int g = Math.round(((from >> 8) & 0xFF) * (1 - t) + ((to >> 8) & 0xFF) * t);
        int b = Math.round((from & 0xFF) * (1 - t) + (to & 0xFF) * t);
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /** Distance of two RGB colours, 0 for equal to 1 for black against white. */
    public static float distance(int a, int b) {
        int dr = ((a >> 16) & 0xFF) - ((b >> 16) & 0xFF);
        int dg = ((a >> 8) & 0xFF) - ((b >> 8) & 0xFF);
        int db = (a & 0xFF) - (b & 0xFF);
        return (float) (Math.sqrt(dr * dr + dg * dg + db * db) / (255 * Math.sqrt(3)));
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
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
