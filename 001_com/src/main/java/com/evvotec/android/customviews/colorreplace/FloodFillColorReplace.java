package com.evvotec.android.customviews.colorreplace;

import android.graphics.Bitmap;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.BitSet;

public class FloodFillColorReplace {

	static float thresold = 0.1f;
		/**
		 * Recolours the connected area around (touchX, touchY) of currentBitmap whose colours lie
		 * within thresold of the touched colour with destinationColor, keeping the photo's light
		 * and shadow (see shade). The previous image path goes onto the history and the result is
		 * saved under a new name in the same folder, which becomes currentImagePath, as an erase
		 * step does.
		 */
		public static void colorReplace(ColorReplacementDetails details)
		{
			Bitmap bitmap = details.currentBitmap;
			if (bitmap == null || details.destinationColor == -1 || details.touchX < 0 || details.touchY < 0
					|| details.touchX >= bitmap.getWidth() || details.touchY >= bitmap.getHeight()) {
				return;
			}
			int width = bitmap.getWidth(), height = bitmap.getHeight();
			int[] pixels = new int[width * height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			BitSet region = fill(pixels, width, height, details.touchX, details.touchY, thresold);
			long luminance = 0;
			for (int i = region.nextSetBit(0); i >= 0; i = region.nextSetBit(i + 1)) {
				luminance += luminance(pixels[i]);
			}
			int meanLuminance = (int) (luminance / region.cardinality());
			for (int i = region.nextSetBit(0); i >= 0; i = region.nextSetBit(i + 1)) {
				pixels[i] = shade(pixels[i], details.destinationColor, meanLuminance);
			}
			Bitmap result = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
			result.setPixels(pixels, 0, width, 0, 0, width, height);
			details.currentBitmap = result;
			String path = new File(new File(details.currentImagePath).getParentFile(), "fill_" + System.nanoTime() + ".png").getPath();
			boolean saved;
			try (OutputStream out = new FileOutputStream(path)) {
				saved = result.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (IOException e) {
				FirebaseCrashlytics.getInstance().recordException(e);
				return;
			}
			if (saved) {
				details.history.add(details.currentImagePath);
				details.currentImagePath = path;
			}
		}

		/**
		 * Scan-line flood fill: the 4-connected pixels reachable from (x, y) whose colour lies
		 * within threshold (distance, 0..1) of the colour at (x, y).
		 */
		public static BitSet fill(int[] pixels, int width, int height, int x, int y, float threshold)
		{
			BitSet region = new BitSet(pixels.length);
			int seed = pixels[y * width + x];
			int[] stack = new int[64];
			int size = 0;
			stack[size++] = y * width + x;
			while (size > 0) {
				int p = stack[--size];
				if (region.get(p)) {
					continue;
				}
				int rowStart = p - p % width;
				int left = p, right = p;
				while (left > rowStart && !region.get(left - 1) && distance(pixels[left - 1], seed) <= threshold) {
					left--;
				}
				while (right < rowStart + width - 1 && !region.get(right + 1) && distance(pixels[right + 1], seed) <= threshold) {
					right++;
				}
				region.set(left, right + 1);
				for (int offset : new int[]{-width, width}) {
					boolean inRun = false;
					for (int i = left; i <= right; i++) {
						int q = i + offset;
						boolean matches = q >= 0 && q < pixels.length && !region.get(q)
								&& distance(pixels[q], seed) <= threshold;
						if (matches && !inRun) {
							if (size == stack.length) {
								stack = Arrays.copyOf(stack, size * 2);
							}
							stack[size++] = q;
						}
						inRun = matches;
					}
				}
			}
			return region;
		}
		
		/** Rec. 601 luminance, 0..255. */
		public static int luminance(int rgb)
		{
			return (299 * ((rgb >> 16) & 0xFF) + 587 * ((rgb >> 8) & 0xFF) + 114 * (rgb & 0xFF)) / 1000;
		}

		/**
		 * color (RGB) carrying the pixel's light or shadow: each channel is shifted by how far the
		 * pixel's luminance lies from meanLuminance, the mean of the area being painted, so the
		 * area's average shows the colour itself, shadows show it darker and highlights lighter.
		 * The result is opaque.
		 */
		public static int shade(int pixel, int color, int meanLuminance)
		{
			int offset = luminance(pixel) - meanLuminance;
			int r = clamp(((color >> 16) & 0xFF) + offset);
			int g = clamp(((color >> 8) & 0xFF) + offset);
			int b = clamp((color & 0xFF) + offset);
			return 0xFF000000 | r << 16 | g << 8 | b;
		}

		/** from mixed toward to by t (0..1); opaque. */
		public static int blend(int from, int to, float t)
		{
			int r = Math.round(((from >> 16) & 0xFF) * (1 - t) + ((to >> 16) & 0xFF) * t);
			int g = Math.round(((from >> 8) & 0xFF) * (1 - t) + ((to >> 8) & 0xFF) * t);
			int b = Math.round((from & 0xFF) * (1 - t) + (to & 0xFF) * t);
			return 0xFF000000 | r << 16 | g << 8 | b;
		}

		/** Distance of two RGB colours, 0 for equal to 1 for black against white. */
		public static float distance(int a, int b)
		{
			int dr = ((a >> 16) & 0xFF) - ((b >> 16) & 0xFF);
			int dg = ((a >> 8) & 0xFF) - ((b >> 8) & 0xFF);
			int db = (a & 0xFF) - (b & 0xFF);
			return (float) (Math.sqrt(dr * dr + dg * dg + db * db) / (255 * Math.sqrt(3)));
		}

		private static int clamp(int v)
		{
			return v < 0 ? 0 : (v > 255 ? 255 : v);
		}

		static String fileName;
		
		
}
