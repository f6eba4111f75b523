/*
 * A layout of two children: the main content, filling the layout, and a panel that slides up over
 * its bottom edge. The slide offset runs from 0 (panel out of sight) to 1 (the slide range shown),
 * and the slide range fraction says how much of the panel's height that range is: 0.5 shows its
 * upper half, 1 all of it. Changes of state or offset slide the panel smoothly once laid out.
 */
package com.evvotec.android.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class SlidingUpPanelLayout extends ViewGroup {

    public enum PanelState { EXPANDED, HIDDEN }

    private static final long SLIDE_DURATION_MS = 250;

    private float slideOffset = 0f;
    private float slideRangeFraction = 1f;
    private ValueAnimator animator;

    public SlidingUpPanelLayout(Context context) {
        super(context);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** EXPANDED slides to 1, HIDDEN to 0. */
    public void setPanelState(PanelState state) {
        smoothSlideTo(state == PanelState.EXPANDED ? 1f : 0f, 0);
    }

    public void setSlideRangeFraction(float fraction) {
        slideRangeFraction = fraction;
        requestLayout();
    }

    /** Slides the panel to the offset (0..1); the velocity is not used. */
    public boolean smoothSlideTo(float offset, int velocity) {
        if (animator != null) {
            animator.cancel();
        }
        if (!isLaidOut() || slideOffset == offset) {
            setSlideOffset(offset);
            return false;
        }
        animator = ValueAnimator.ofFloat(slideOffset, offset);
        animator.setDuration(SLIDE_DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setSlideOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
        return true;
    }

    private void setSlideOffset(float offset) {
        slideOffset = offset;
        requestLayout();
    }

    private View getPanel() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childHeightSpec;
            if (i == 0 || child.getLayoutParams().height == LayoutParams.MATCH_PARENT) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            } else if (child.getLayoutParams().height >= 0) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(child.getLayoutParams().height, MeasureSpec.EXACTLY);
            } else {
                childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
            }
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l, height = b - t;
        if (getChildCount() > 0) {
            getChildAt(0).layout(0, 0, width, height);
        }
        View panel = getPanel();
        if (panel != null) {
            int panelHeight = panel.getMeasuredHeight();
            int shown = Math.round(panelHeight * slideRangeFraction * slideOffset);
            panel.layout(0, height - shown, width, height - shown + panelHeight);
        }
    }
}
