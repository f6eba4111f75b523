/*
 * Reads picker colors from a bitmap shown in an ImageView. View coordinates are mapped through the
 * inverse of the view's image matrix to bitmap pixels, and the pixel is passed through a color
 * matrix before it is returned. Any failure gives TRANSPARENT, which ColorPickController's
 * validated move treats as a point not to move to.
 */
package com.evvotec.android.customviews.colorpicker;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ImageColorPickSource implements IColorPickSource {
	private final ImageView imageView;
	private final Bitmap image;
	/**
	 * An identity matrix, and nothing here changes it, so getColorAt returns the channels as read.
	 */
	private final ColorMatrix colorAdjustment;
	private Matrix invertMatrix;

	public ImageColorPickSource(ImageView imageView, Bitmap image) {
		this.imageView = imageView;
		this.image = image;
		colorAdjustment = new ColorMatrix();
		this.imageView.setAdjustViewBounds(true);
		invertMatrix = new Matrix();
	}

	@Override
	public View getView() {
		return imageView;
	}

	@Override
	public int getColorAt(int x, int y) {
		try {
			float[] points = new float[] { x, y };
			// the matrix the view has now, as it is laid out again after the photo is set
			imageView.getImageMatrix().invert(invertMatrix);
			invertMatrix.mapPoints(points);

			Integer finalX = (int) points[0];
			Integer finalY = (int) points[1];

			// Points past the right or bottom edge use the last pixel, e.g. x 400 in a 400-wide
			// bitmap becomes 399; negative values make getPixel throw and end in the catch.
			finalX = finalX >= image.getWidth() ? image.getWidth() - 1 : finalX;
			finalY = finalY >= image.getHeight() ? image.getHeight() - 1 : finalY;

			int color = image.getPixel(finalX, finalY);
			float red = (Color.red(color)) / 255f;
			float green = (Color.green(color)) / 255f;
			float blue = (Color.blue(color)) / 255f;
			float alpha = (Color.alpha(color)) / 255f;
			float array[] = this.colorAdjustment.getArray();
			// Each output channel is one row of the 4x5 matrix: four weights on the 0..1 channels
			// plus the row's fifth entry.
			float R = (array[0] * red + array[1] * green + array[2] * blue + array[3] * alpha + array[4]);
			float G = (array[5] * red + array[6] * green + array[7] * blue + array[8] * alpha + array[9]);
			float B = (array[10] * red + array[11] * green + array[12] * blue + array[13] * alpha + array[14]);
			float A = (array[15] * red + array[16] * green + array[17] * blue + array[18] * alpha + array[19]);

			return Color.argb((int) (A * 255), (int) (R * 255), (int) (G * 255), (int) (B * 255));
		} catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
			// TRANSPARENT marks the failure for the caller.
			return Color.TRANSPARENT;
		}
	}

	@Override
	public Point getInitialPosition() {
		// The view's center in view coordinates, e.g. (300,200) for a 600x400 view; (0,0) before
		// layout.
		return new Point(imageView.getWidth() / 2, imageView.getHeight() / 2);
	}
}
