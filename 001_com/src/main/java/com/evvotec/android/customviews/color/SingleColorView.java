package com.evvotec.android.customviews.color;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.utils.CommonUtils;

/**
 * This class is used to create a view which displays a color. Please use this view in
 * place of a view which needs to display a color.
 * <p/>
 * It provides capability to set color
 * and a drop shadow to the view.
 */
public class SingleColorView extends View {

    private int cornerRadius = 0;
    private int color = Color.WHITE;
    private boolean dropShadow = false;
    private boolean isDefaultTransparent = true;
    private boolean isAlphaFull = true;
    private Path clippingPath;
    private Paint mPaint = new Paint();
    private RectF mRect = new RectF();
    private Paint mPaint2 = new Paint();
    private RectF mRect2 = new RectF();

    public SingleColorView(Context context) {
        super(context);
    }

    public SingleColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor reads XML attributes; the code-only constructor keeps the field
        // defaults (shadow off, not transparent, white).
        TypedArray a
                = context.obtainStyledAttributes(attrs, R.styleable.SingleColorView);

        cornerRadius = a.getDimensionPixelSize(R.styleable.SingleColorView_cornerRadius,
                getResources().getDimensionPixelSize(R.dimen.selected_color_corner_radius));

        color = a.getColor(R.styleable.SingleColorView_color, Color.TRANSPARENT);
        dropShadow = a.getBoolean(R.styleable.SingleColorView_using_in_view_pager, true);
        isDefaultTransparent = a.getBoolean(R.styleable.SingleColorView_is_transparent, false);
        isAlphaFull = a.getBoolean(R.styleable.SingleColorView_alpha_full, true);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Software layering is set on every draw, which lets clipPath be used with the rounded
        // clipping path.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        try {
            // clippingPath is built only in onSizeChanged, so the first draw before sizing runs
            // unclipped; clip failures are recorded, not thrown.
            if (clippingPath != null)
                canvas.clipPath(clippingPath);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        mRect.set(0, 0, getWidth(), getHeight());

        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        mPaint.setColor(CommonUtils.getResourcesColor(getContext().getResources(), R.color.color_shadow));

        float shadowSizeX = 0;
        float shadowSizeY = 0;
        if (dropShadow) {
            // The shadow is 3% of the shorter side, e.g. a 200x100 view gets 3px on each axis,
            // then is capped at max_shadow_size.
            if (getWidth() >= getHeight()) {
                shadowSizeX = getHeight() * .03f;
                shadowSizeY = getHeight() * .03f;
            } else {
                shadowSizeX = getWidth() * .03f;
                shadowSizeY = getWidth() * .03f;
            }
        }

        if (shadowSizeX > getContext().getResources().getDimension(R.dimen.max_shadow_size)) {
            shadowSizeX = getContext().getResources().getDimension(R.dimen.max_shadow_size);
            shadowSizeY = getContext().getResources().getDimension(R.dimen.max_shadow_size);
        }

        // The color rectangle is shrunk by the shadow size on the right and bottom, so the
        // full-size shadow rect drawn first shows there as a drop shadow.
        mRect2.set(0, 0, getWidth() - shadowSizeX, getHeight() - shadowSizeY);

        mPaint2.setFlags(0);

        // A transparent view draws neither the shadow nor a visible fill; the round rect below is
        // painted with transparent color.
        if (isDefaultTransparent) {
            mPaint2.setColor(Color.TRANSPARENT);
        } else {
            if (isAlphaFull) {
                mPaint2.setColor(0xFF000000 | color);        // SET alpha to full.
            } else {
                mPaint2.setColor(color);
            }
            canvas.drawRect(mRect, mPaint);
        }

        canvas.drawRoundRect(mRect2, cornerRadius, cornerRadius, mPaint2);
    }

    /**
     * Helps in setting the corner radius of the view dynamically
     *
     * @param cornerRadius the corner radius in pixels
     */
    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
        invalidate();
    }

    /**
     * Helps in setting color to the view dynamically; the view stops being transparent.
     *
     * @param color the color to display
     */
    public void setColorForView(int color) {
        this.color = color;
        isDefaultTransparent = false;
        invalidate();
    }

    /**
     * Returns the color of the view
     *
     * @return the color of the view
     */
    public int getColorOfView() {
        return color;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        RectF rect = new RectF(0, 0, w, h);
        // Corner radius is 15% of the shorter side, e.g. 40px high gives 6, capped at
        // selected_color_corner_radius; this overrides any XML or setCornerRadius value on each
        // resize.
        if (h < w)
            cornerRadius = (int) (h * 0.15);
        else
            cornerRadius = (int) (w * 0.15);

        if (cornerRadius > getResources().getDimensionPixelSize(R.dimen.selected_color_corner_radius)) {
            cornerRadius = getResources().getDimensionPixelSize(R.dimen.selected_color_corner_radius);
        }
        clippingPath = new Path();
        clippingPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
    }
}
