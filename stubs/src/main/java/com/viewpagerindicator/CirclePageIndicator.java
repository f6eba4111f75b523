/*
 * Unlike the library's CirclePageIndicator, this one reads no XML attributes and draws no stroke,
 * so its radius, colours and spacing cannot be changed, and touching it never changes the page.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Stand-in for the ViewPagerIndicator library's circle indicator (served only as sources built on
 * the old support-library ViewPager), on the androidx ViewPager: one dot for each of the pager's
 * pages, the current page's dot solid and the others faint.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private static final float RADIUS_DP = 4f;
    private static final int PAGE_COLOUR = Color.argb(0x66, 0xFF, 0xFF, 0xFF);
    private static final int CURRENT_PAGE_COLOUR = Color.WHITE;

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = RADIUS_DP * context.getResources().getDisplayMetrics().density;
        pagePaint.setColor(PAGE_COLOUR);
        currentPagePaint.setColor(CURRENT_PAGE_COLOUR);
    }

    @Override
    public void setViewPager(ViewPager view) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = view;
        view.addOnPageChangeListener(this);
        currentPage = view.getCurrentItem();
        requestLayout();
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    private int getPageCount() {
        // A pager without an adapter gives zero dots here, whereas the library's setViewPager
        // throws IllegalStateException for it.
        return viewPager != null && viewPager.getAdapter() != null ? viewPager.getAdapter().getCount() : 0;
    }

    /** Dots are one diameter apart. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        int width = (int) Math.ceil(Math.max(0, 4 * radius * count - 2 * radius)) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        float rowWidth = 4 * radius * count - 2 * radius;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2;
        float centreY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + radius + 4 * radius * i, centreY, radius,
                    i == currentPage ? currentPagePaint : pagePaint);
        }
    }

    /**
     * The library moves the filled dot along with the scroll offset, but here it only jumps to the
     * new page in onPageSelected.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
