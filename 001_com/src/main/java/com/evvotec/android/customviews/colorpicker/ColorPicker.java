/*
 * Draws the picker marker: a path made of a circle near the top and lines to a bottom-center tip,
 * filled with the current color, with the ic_picker bitmap drawn over it. The view's size is the
 * bitmap's, and ColorPickController reads it to place the marker's tip on the picked point.
 */
package com.evvotec.android.customviews.colorpicker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;

public class ColorPicker extends View {
	private int color = Color.BLACK;
	private Paint paint;
	private float strokeWidth;
	private Bitmap mBitmap;
	private Path shapePath;
	private int width;
	private int height;

	public ColorPicker(Context context) {
		super(context);
		init();
	}

	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		Resources resources = getResources();
		float density = resources.getDisplayMetrics().density;

		paint = new Paint();
		paint.setAntiAlias(true);
		// At density 3 the stroke is 7.5 px; it only insets the shape from the edges.
		strokeWidth = 2.5f * density;

		paint.setStrokeWidth(strokeWidth);

		// These 24x48 dp sizes apply only when the drawable gives no bitmap; a drawable that isn't
		// a BitmapDrawable fails the cast, which is caught and leaves mBitmap null.
		width = (int) (24 * density);
		height = (int) (48 * density);

		Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_picker, null);

		try {
			mBitmap = ((BitmapDrawable) drawable).getBitmap();
			if (mBitmap != null) {
				width = mBitmap.getWidth();
				height = mBitmap.getHeight();
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	public int getColor() {
		return this.color;
	}

	public void setColor(int color) {
		this.color = color;
		// Redraws the fill in the new color.
		invalidate();
	}

	public int getFixedWidth() {
		return width;
	}

	public int getFixedHeight() {
		return height;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The measured size is the bitmap size, whatever the parent asks for.
		setMeasuredDimension(mBitmap.getWidth(), mBitmap.getHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// The circle is centered at (x,x) with radius x minus the stroke; for width 60 and stroke
		// 7.5 that is center (30,30), radius 22.5, and a tip half a stroke above the bottom.
		float x = getWidth() / 2;
		float radius = x - strokeWidth;

		float anchorY = getHeight() - strokeWidth / 2;

		shapePath = new Path();
		shapePath.moveTo(x, anchorY);
		shapePath.lineTo(x - radius, x);

		RectF oval = new RectF(-radius, -radius, radius, radius);
		oval.offset(x, x);
		shapePath.addArc(oval, 0f, 360f);
		shapePath.lineTo(x, anchorY);
		shapePath.close();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		canvas.drawPath(shapePath, paint);

		// Drawn after the fill so the bitmap lies on top of the colored shape.
		canvas.drawBitmap(mBitmap, 0, 0, paint);
	}
}
