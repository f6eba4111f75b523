/*
 * An abstract touchable colour bar that draws a list of colour ints as side-by-side stripes, with
 * an optional drop shadow, a white rounded backing in horizontal stripe mode and a draggable thumb
 * bitmap. setColorsForStripes and onSizeChanged both run setMaxSizeColors, which sets how many
 * stripes fit the width and the step used to sample the list. onDraw records each drawn colour and
 * stripe width, and the lookup methods read them back to map an x position to a colour and its
 * index in the full list. A touch down reports that colour to the listener; other moves only move
 * the thumb.
 */
package com.evvotec.android.customviews.color;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.utils.CommonUtils;

import java.util.ArrayList;

public abstract class MyOwnColorBarView extends View {
    /**
     * Rounded rectangle of the view's size, rebuilt in onSizeChanged and used to clip every draw.
     */
    private Path clippingPath;
    private int cornerRadius;
    private Bitmap thumb;
    /**
     * Shadow offset as a fraction of the shorter side; 0.05 of a 100 px high bar is 5 px.
     */
    private static final float BIG_SHADOW = 0.05f;
    private static final float SMALL_SHADOW = 0.03f;

    private OnColorChangeListener _colorChangeListener = null;
    private ArrayList<Integer> colors = new ArrayList<>();
    /**
     * Refilled on every onDraw with the sampled colours actually drawn, so colour lookups only
     * answer after a draw.
     */
    private ArrayList<Integer> selectedcolors = new ArrayList<>();
    /**
     * Width of each drawn stripe, allocated by setMaxSizeColors and filled by onDraw; getColorAt
     * and getColorPosition sum it.
     */
    private float[] widthOfStripe;
    private float shadowWeight = SMALL_SHADOW;
    private int thumbPosX = 0;
    private int thumbPosY = 0;
    /**
     * Stripes to draw: at most one per pixel of usable width and at most the colour count.
     */
    int maxSizeColors = 0;
    /**
     * Step through colors between sampled stripes; 1 when every colour fits.
     */
    int incrementValue = 1;
    /**
     * X where the first stripe starts: 0 at first, half the thumb width after onSizeChanged with a
     * thumb, 5 after a horizontal-stripe draw.
     */
    int startingOffset = 0;
    boolean isHorizontalStipeMode = false;

    boolean isVerticalStripeMode = false;
    boolean isDefaultTouch = false;
    RectF itemRect;

    /**
     * Horizontal stripe mode constants in pixels: white backing, 5 before the first stripe, 15
     * after the last and 5 between stripes.
     */
    final int HORIZONTAL_STRIPE_MODE_BACKGROUND_COLOR = Color.WHITE;
    final int HORIZONTAL_STRIPE_MODE_STARTING_POS = 5;
    final int HORIZONTAL_STRIPE_MODE_END_DISTANCE = 15;
    final int HORIZONTAL_STRIPE_MODE_SEPARATOR_DISTANCE = 5;

    private boolean dropShadow = false;
    private boolean isInTouchMode = false;
    private Paint mPaint;
    private RectF mRect;
    private Matrix mForward;
    private Matrix mReverse;
    /**
     * Set only by the two-argument constructor, so it stays 0 when the view is built by the other
     * constructors.
     */
    private int VIEW_HEIGHT;
    public MyOwnColorBarView(Context context) {
        super(context);
        mPaint = new Paint();
        mRect = new RectF();
        mForward = new Matrix();
        mReverse = new Matrix();

    }

    public MyOwnColorBarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaint = new Paint();
        mRect = new RectF();
        mForward = new Matrix();
        mReverse = new Matrix();

        // Reads the first styleable entry as the corner radius (default
        // selected_color_corner_radius) and the second as the drop-shadow flag (default off).
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.MyOwnColorBarView);
        cornerRadius = a.getDimensionPixelSize(
                0,
                getResources().getDimensionPixelSize(
                        R.dimen.selected_color_corner_radius));

        dropShadow = a.getBoolean(
                1,
                false);

        a.recycle();

        VIEW_HEIGHT = CommonUtils.convertToDp(context, 50);
    }

    public MyOwnColorBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint = new Paint();
        mRect = new RectF();
        mForward = new Matrix();
        mReverse = new Matrix();

    }

    public void setCornerRadius(int radius) {
        cornerRadius = radius;
    }

    public void setThumbDrawable(Drawable thumbDrawable) {
        // Only a BitmapDrawable is accepted; any other drawable type fails the cast.
        thumb = ((BitmapDrawable) thumbDrawable).getBitmap();
    }

    public void setDropShadow(boolean value) {
        dropShadow = value;
    }

    public void setDropShadow(boolean value, boolean bigShadow) {
        dropShadow = value;
        if (bigShadow)
            shadowWeight = BIG_SHADOW;
    }

    public void setHeightOfViewOfThumb() {
        // Reads thumb directly, so setThumbDrawable must come first; the height becomes the thumb
        // height plus VIEW_HEIGHT.
        getLayoutParams().height = thumb.getHeight() + VIEW_HEIGHT;
        postInvalidate();
    }

    public void setHorizontalStripeMode() {
        isHorizontalStipeMode = true;
        isVerticalStripeMode = false;

    }

    public void setVerticalStripeMode() {
        isHorizontalStipeMode = false;
        isVerticalStripeMode = true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (colors == null || colors.size() == 0)
            return;

        canvas.save();

        setLayerType(LAYER_TYPE_SOFTWARE, null);

        try {
            if (clippingPath != null)
                canvas.clipPath(clippingPath);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        mRect.set(0, 0, getWidth(), getHeight());

        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        mPaint.setColor(CommonUtils.getResourcesColor(getContext().getResources(), R.color.color_shadow));

        float distanceX = 0;
        float distanceY = 0;

        // The shadow fills the whole view; the stripes below are then shortened by distanceX and
        // distanceY so a band of shadow shows on the right and bottom. A 400 by 40 view with
        // SMALL_SHADOW gives 1.2 px for each.
        if (dropShadow) {

            if (getWidth() >= getHeight()) {
                distanceX = getHeight() * shadowWeight;
                distanceY = getHeight() * shadowWeight;
            } else {
                distanceX = getWidth() * shadowWeight;
                distanceY = getWidth() * shadowWeight;
            }
            canvas.drawRect(mRect, mPaint);

        }

        if (isHorizontalStipeMode) {
            mPaint.setFlags(0);
            mPaint.setColor(HORIZONTAL_STRIPE_MODE_BACKGROUND_COLOR);
            mRect.set(0, 0, getWidth() - distanceX, getHeight() - distanceY);
            canvas.drawRoundRect(mRect, cornerRadius, cornerRadius, mPaint);

        } else {
            canvas.drawColor(Color.TRANSPARENT);
        }

        // Local stripe count, shadowing the field; 1000 colours with step 3 gives 334.
        int incrementValue = (colors.size() + this.incrementValue - 1) / this.incrementValue;
        // With a thumb, the stripes sit in the top VIEW_HEIGHT band, inset top and bottom by a
        // quarter of the thumb height, and one thumb width is left free. A 360 px view with a 40
        // px thumb and 320 colours gives 1 px stripes.
        if (thumb != null) {
            int spacingFromThumb = thumb.getHeight() / 4;
            int widthToAlignColors = thumb.getWidth();
            mRect.set(0, 0 + spacingFromThumb, (float) (getWidth() - widthToAlignColors) / incrementValue, VIEW_HEIGHT - spacingFromThumb);
        } else {
            mRect.set(0, 0, (getWidth() - distanceX) / incrementValue, getHeight() - distanceY);
        }
        // Reserves the gaps and end margins: 10 stripes need 9 times 5 plus 15 plus 5, which is 65
        // px, so a 365 px view gives 30 px stripes at full height.
        if (isHorizontalStipeMode) {
            float widthToAdjust = (maxSizeColors - 1) * HORIZONTAL_STRIPE_MODE_SEPARATOR_DISTANCE + HORIZONTAL_STRIPE_MODE_END_DISTANCE + HORIZONTAL_STRIPE_MODE_STARTING_POS;
            mRect.set(0, 0, (getWidth() - widthToAdjust) / incrementValue, getHeight() - distanceY);
            startingOffset = HORIZONTAL_STRIPE_MODE_STARTING_POS;
        }


        mRect.offset(startingOffset, 0);

        // Rebuilt on each draw so that entry i matches stripe i in widthOfStripe.
        selectedcolors.clear();
        // Takes every incrementValue-th colour and stops at maxSizeColors stripes or the end of
        // the list; 10 colours with step 3 draw indexes 0, 3, 6 and 9.
        for (int i = 0, k = 0; i < maxSizeColors && k < colors.size(); i++, k += this.incrementValue) {
            mPaint.setFlags(0);
            selectedcolors.add(colors.get(k));
            // Alpha is forced to opaque, so colours stored without an alpha byte still show.
            mPaint.setColor(0xff000000 | colors.get(k));
            canvas.drawRect(mRect, mPaint);
            mRect.offset(mRect.width(), 0);
            if (isHorizontalStipeMode) {
                mRect.offset(HORIZONTAL_STRIPE_MODE_SEPARATOR_DISTANCE, 0);
            }
            // In stripe mode the stored width includes the separator, so a running sum from
            // startingOffset passes each stripe's gap as well.
            widthOfStripe[i] = mRect.width() + (isHorizontalStipeMode ? HORIZONTAL_STRIPE_MODE_SEPARATOR_DISTANCE : 0);

        }

        if (thumb != null) {

            mPaint.setFlags(0);
            // Drawn with its bottom at VIEW_HEIGHT, at the x last set by a touch or by
            // setThumbAtColor.
            canvas.drawBitmap(thumb, thumbPosX, VIEW_HEIGHT - thumb.getHeight(), mPaint);
        }
        canvas.restore();
    }

    public void setDefaultTouch(boolean defaultTouch) {
        isDefaultTouch = defaultTouch;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isDefaultTouch) {
            return super.onTouchEvent(event);
        } else {
            int spaceToRemove = 0;

            // Only moves set isInTouchMode; down, up and cancel clear it. While it is set,
            // setThumbAtColor leaves the thumb under the finger.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                isInTouchMode = false;
            } else {
                isInTouchMode = true;
            }

            if (thumb != null) {
                spaceToRemove = thumb.getWidth();
                // Centres the thumb on the finger, but only when x lies strictly between
                // startingOffset and the width minus startingOffset; with a 360 px view and a 40
                // px thumb that is 20 to 340.
                int left = (int) event.getX() - (thumb.getWidth() / 2);
                int spaceToRemoveFromEitherSideOfViewToPreventThumbToCrossEdgeOfImageOrView = startingOffset;
                if (left > spaceToRemoveFromEitherSideOfViewToPreventThumbToCrossEdgeOfImageOrView - (thumb.getWidth() / 2)
                        && left < getWidth() - spaceToRemoveFromEitherSideOfViewToPreventThumbToCrossEdgeOfImageOrView - (thumb.getWidth() / 2)) {
                    thumbPosX = (int) event.getX() - (thumb.getWidth() / 2);
                    postInvalidate();
                }
            }
            // The same bounds test is applied to a touch down; without a thumb, spaceToRemove is 0
            // and the test reduces to x against startingOffset.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                int left = (int) event.getX() - (spaceToRemove / 2);
                int spaceToRemoveFromEitherSideOfViewToPreventThumbToCrossEdgeOfImageOrView = startingOffset;
                if (left > spaceToRemoveFromEitherSideOfViewToPreventThumbToCrossEdgeOfImageOrView - (spaceToRemove / 2)
                        && left < getWidth() - spaceToRemoveFromEitherSideOfViewToPreventThumbToCrossEdgeOfImageOrView - (spaceToRemove / 2)) {
                    if (_colorChangeListener != null)
                        _colorChangeListener.onColorChange(getColorAt(event.getX(), event.getY()), getColorPosition(event.getX(), event.getY()));
                }
            }


            // Every event is consumed, so the view keeps receiving the whole gesture.
            return true;
        }
    }

    /**
     * Converts a full-list index to the left edge of its stripe, assuming every stripe is as wide
     * as the first; index 7 with step 3, 30 px stripes and offset 20 gives 20 + 2 * 30 = 80.
     */
    private int getXPositionOfColorAt(Integer position) {
        int startingPosition = startingOffset;
        Integer finalPosition = Integer.valueOf(position) / incrementValue;
        if (widthOfStripe != null && widthOfStripe.length > 0) {
            startingPosition += widthOfStripe[0] * finalPosition;
        }
        return startingPosition;
    }

    /**
     * Ignores y and returns the first drawn colour whose running right edge is at or past x; an x
     * beyond the last stripe returns 0.
     */
    public int getColorAt(float x, float y) {
        int result = 0;

        float prevWidth = startingOffset;
        for (int i = 0; i < widthOfStripe.length; i++) {
            prevWidth += widthOfStripe[i];
            if (prevWidth >= x) {
                return selectedcolors.get(i);
            }

        }

        return result;
    }

    /**
     * Same walk, but multiplies the stripe number by the step to give the index in the full list;
     * stripe 2 with step 3 gives 6, and an x past the end gives 0.
     */
    public int getColorPosition(float x, float y) {
        int result = 0;

        float prevWidth = startingOffset;
        for (int i = 0; i < widthOfStripe.length; i++) {
            prevWidth += widthOfStripe[i];
            if (prevWidth >= x) {
                result = i;
                break;
            }
        }

        return result * incrementValue;
    }

    public void setThumbAtColor(int colorPosition) {
        // Has no effect without a thumb or while a drag move is in progress.
        if (thumb != null && !isInTouchMode) {
            thumbPosX = getXPositionOfColorAt(colorPosition) - (thumb.getWidth() / 2);
            postInvalidate();
        }
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this._colorChangeListener = listener;
    }

    public void setColorsForStripes(ArrayList<Integer> colors) {
        // Stores the list itself and recomputes the stripe count and step, which waits for
        // onSizeChanged if the view has no width yet.
        this.colors = colors;
        setMaxSizeColors();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);

        // Uses the current cornerRadius, so a later setCornerRadius only shows after the next size
        // change.
        RectF rect = new RectF(
                0,
                0,
                getWidth(),
                h);

        clippingPath = new Path();
        clippingPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);

        if (w != 0)
            setMaxSizeColors();

        int widthForSpacingOfThumbDrawableIfAny = 0;
        if (thumb != null) {
            widthForSpacingOfThumbDrawableIfAny = thumb.getWidth();
        }
        // Without a thumb, startingOffset is left as it was.
        if (thumb != null) {
            startingOffset = widthForSpacingOfThumbDrawableIfAny / 2;
        }

    }

    /**
     * Usable width is the view width minus the thumb width, one pixel per stripe. With more
     * colours than that, the step is ceil(count / usable): 1000 colours on 320 px give step 4, and
     * only 250 stripes are drawn. Reallocating widthOfStripe drops the old widths until the next
     * draw.
     */
    private void setMaxSizeColors() {
        if (getWidth() == 0)
            return;

        int widthForSpacingOfThumbDrawableIfAny = 0;
        if (thumb != null) {
            widthForSpacingOfThumbDrawableIfAny = thumb.getWidth();
        }
        maxSizeColors = getWidth() - widthForSpacingOfThumbDrawableIfAny;
        this.incrementValue = 1;
        if (maxSizeColors < colors.size() && maxSizeColors != 0) {
            this.incrementValue = (int) Math.ceil((float) colors.size() / maxSizeColors);
        }

        if (maxSizeColors > colors.size()) {
            maxSizeColors = colors.size();
        }

        widthOfStripe = new float[maxSizeColors];
    }

}
