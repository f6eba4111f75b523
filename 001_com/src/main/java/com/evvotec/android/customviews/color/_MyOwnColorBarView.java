package com.evvotec.android.customviews.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.utils.LoggingFunctions;

import java.util.ArrayList;

/**
 * Custom Bar View to show Stripes colors and also allows user to select any of them.
 *
 */
public abstract class _MyOwnColorBarView extends View {

    private Path clippingPath;
    private OnColorChangeListener _colorChangeListener = null;
    private ArrayList<Integer> colors = new ArrayList<Integer>();
    private ArrayList<Integer> selectedcolors = new ArrayList<Integer>();
    private Bitmap layerOverBackground, thumb;
    private int thumbPosX = 0, thumbPosY = 0;
    private int cornerRadius;
    int maxSizeColors = 0, incrementValue = 1;
    private float[] widthOfStripe;
    int startingOffset = 0;
    private Paint mPaint = new Paint();
    private RectF mRect = new RectF();

    public _MyOwnColorBarView(Context context, int defStyle) {
        super(context);
        init(defStyle);
    }

    public _MyOwnColorBarView(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs);
        init(defStyle);
    }

    public _MyOwnColorBarView(Context context, AttributeSet attrs, int defStyleAttr,
                              int defStyle) {
        super(context, attrs, defStyleAttr);
        init(defStyle);
    }

    /**
     * Sets the thumb image as drawable.
     *
     * @param thumbDrawable the thumb drawable, expected to be a BitmapDrawable
     */
    public void setThumbDrawable(Drawable thumbDrawable) {
        // The drawable is cast, so anything other than a BitmapDrawable throws ClassCastException.
        thumb = ((BitmapDrawable) thumbDrawable).getBitmap();
    }

    /**
     * Sets layer of image / drawable above the stripes of colors
     *
     * @param d the layer drawable, expected to be a BitmapDrawable
     */
    public void setLayerBetweenBackgroundColorsAndThumb(Drawable d) {
        layerOverBackground = ((BitmapDrawable) d).getBitmap();
    }

    public void setHeightOfViewOfThumb() {
        // Needs layout params and a thumb already set, otherwise it throws NullPointerException.
        getLayoutParams().height = thumb.getHeight();
        postInvalidate();
    }

    private void init(int defStyle) {
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn until colors are set; note that stripe count and step come from
        // onSizeChanged, which setColorsForStripes reruns once the view has been sized.
        if (colors == null || colors.size() == 0)
            return;
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        try {
            if (clippingPath != null)
                canvas.clipPath(clippingPath);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        canvas.drawColor(Color.TRANSPARENT);

        int offset = 0, thumbWidth = 0;
        if (thumb != null) {
            offset = thumb.getHeight() / 4;
            thumbWidth = thumb.getWidth();
        }
        // Draw list of color horizontally
        mRect.set(0, offset, (float) (getWidth() - thumbWidth) / maxSizeColors, (thumb != null ? thumb.getHeight() : getHeight()) - offset);
        // Stripes start half a thumb width in, so the thumb centered on the first or last stripe
        // stays inside the view.
        mRect.offset(startingOffset, 0);
        int i = 0, widthIndex = 0, colorIndex = 0;
        selectedcolors.clear();
        for (i = 0; i < maxSizeColors; i++)
        {
            mPaint.setFlags(0);
            // 0xFF000000 return full alpha.
            selectedcolors.add(this.colors.get(colorIndex));
            mPaint.setColor(0xFF000000 | this.colors.get(colorIndex));
            canvas.drawRect(mRect, mPaint);
            mRect.offset(mRect.width(), 0);
            widthOfStripe[widthIndex] = mRect.width();
            // Sampling every incrementValue-th color thins a long list to one color per pixel
            // column; colorIndex must stay below colors.size().
            colorIndex += incrementValue;
            widthIndex++;
        }

        if (layerOverBackground != null) {
            // Layer over background
            mPaint.setFlags(0);
            canvas.drawBitmap(this.layerOverBackground, 0, 0, mPaint);
        }

        if (this.thumb != null) {
            mPaint.setFlags(0);
            canvas.drawBitmap(this.thumb, thumbPosX, thumbPosY, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && _colorChangeListener != null) {
            // The listener fires only on ACTION_UP and always gets index 0, not the stripe index.
            _colorChangeListener.onColorChange(getColorAt(event.getX(), event.getY()), 0);
        }

        if (this.thumb != null) {
            // The thumb is centered on the touch x for every touch action; thumbPosY never changes
            // from 0.
            thumbPosX = (int) event.getX() - thumb.getWidth() / 2;
            postInvalidate();
        }
        return true;
    }

    /**
     * Walks the stripe widths from startingOffset and returns the first stripe whose right edge is
     * at or past x; positions beyond the last stripe give 0. y is ignored.
     */
    public int getColorAt(float x, float y) {
        float width = startingOffset;
        for (int i = 0; i < widthOfStripe.length; i++) {
            width += widthOfStripe[i];
            if (width >= x) {
                return this.selectedcolors.get(i);
            }
        }
        return 0;
    }

    /**
     * @param listener notified when the user releases a touch on the bar
     */
    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this._colorChangeListener = listener;
    }

    /**
     * This method is used to set the array of colors for the stripes
     *
     * @param colors the stripe colors
     */
    public void setColorsForStripes(ArrayList<Integer> colors) {
        this.colors = colors;
        if (getWidth() > 0 && colors != null)
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        RectF rect = new RectF(0, 0, getWidth(), h);
        // Clipping is only applied without an overlay; with an overlay, the bitmap is stretched to
        // the new width instead and replaces the stored bitmap each resize.
        if (layerOverBackground == null) {
            clippingPath = new Path();
            clippingPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
        } else {
            layerOverBackground = Bitmap.createScaledBitmap(layerOverBackground, w, layerOverBackground.getHeight(), false);
        }
        int thumbWidth = 0;
        if (thumb != null)
            thumbWidth = thumb.getWidth();
        // One stripe per available pixel at most: e.g. 300px wide, 20px thumb and 1000 colors give
        // step ceil(1000/280) = 4 and 250 stripes.
        maxSizeColors = getWidth() - thumbWidth;
        incrementValue = 1;

        if (maxSizeColors < colors.size()) {
            // The step is rounded up so every part of the list is sampled, and the stripe count is
            // reduced so colorIndex stays in range.
            incrementValue = (int) Math.ceil((double) colors.size() / maxSizeColors);
            maxSizeColors = (colors.size() + incrementValue - 1) / incrementValue;
        } else // If Width is greater than total colors
            maxSizeColors = colors.size();
        // Sized to the stripe count so onDraw and getColorAt share the same indexing.
        widthOfStripe = new float[maxSizeColors];
        if (this.thumb != null)
            startingOffset = thumbWidth / 2;
        LoggingFunctions.syso("Max Size :" + maxSizeColors + " IncrementValue:" + incrementValue);
        LoggingFunctions.syso("Width :" + getWidth() + " Total colors:" + colors.size());
    }

}
