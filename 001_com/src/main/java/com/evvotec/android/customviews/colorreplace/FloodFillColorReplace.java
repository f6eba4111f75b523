package com.evvotec.android.customviews.colorreplace;

import android.graphics.Bitmap;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.utils.AppConstant;
import com.evvotec.android.utils.ColorReplace;
import com.evvotec.android.utils.CommonUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.BitSet;

public class FloodFillColorReplace {

	static float thresold = 0.1f;
		/**
		 * Recolours the connected area around (touchX, touchY) of currentBitmap whose colours lie
		 * within thresold of the touched colour with destinationColor, keeping the photo's light
		 * and shadow. The previous image path goes onto the history and the result is saved under
		 * a new path in palette_images, which becomes currentImagePath, as an erase step does.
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
				luminance += ColorReplace.luminance(pixels[i]);
			}
			int meanLuminance = (int) (luminance / region.cardinality());
			for (int i = region.nextSetBit(0); i >= 0; i = region.nextSetBit(i + 1)) {
				pixels[i] = ColorReplace.shade(pixels[i], details.destinationColor, meanLuminance);
			}
			Bitmap result = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
			result.setPixels(pixels, 0, width, 0, 0, width, height);
			details.currentBitmap = result;
			try {
				details.history.add(details.currentImagePath);
				details.currentImagePath = WhiteLabelApplication.getInstance().getFilesDir() + "/palette_images/" + AppConstant.outputFileName + AppConstant.counter++ + ".png";
				CommonUtils.saveBitmapToFile(WhiteLabelApplication.getInstance(), result, details.currentImagePath);
			} catch (IOException e) {
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		}

		/**
		 * Scan-line flood fill: the 4-connected pixels reachable from (x, y) whose colour lies
		 * within threshold (ColorReplace.distance, 0..1) of the colour at (x, y).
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
				while (left > rowStart && !region.get(left - 1) && ColorReplace.distance(pixels[left - 1], seed) <= threshold) {
					left--;
				}
				while (right < rowStart + width - 1 && !region.get(right + 1) && ColorReplace.distance(pixels[right + 1], seed) <= threshold) {
					right++;
				}
				region.set(left, right + 1);
				for (int offset : new int[]{-width, width}) {
					boolean inRun = false;
					for (int i = left; i <= right; i++) {
						int q = i + offset;
						boolean matches = q >= 0 && q < pixels.length && !region.get(q)
								&& ColorReplace.distance(pixels[q], seed) <= threshold;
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
		
		static String fileName;
		
		
}
