package com.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * Stand-in for the ViewPagerIndicator library's icon indicator (served only as sources built on
 * the old support-library ViewPager), on the androidx ViewPager: a row with the icon that the
 * pager's {@link IconPagerAdapter} names for each page, the current page's icon in the selected
 * state.
 */
public class IconPageIndicator extends HorizontalScrollView implements PageIndicator {

    private final LinearLayout iconsLayout;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;

    public IconPageIndicator(Context context) {
        this(context, null);
    }

    public IconPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        iconsLayout = new LinearLayout(context);
        iconsLayout.setGravity(Gravity.CENTER);
        addView(iconsLayout, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Setting the same pager again rebuilds the icons here, whereas the library returns early in
     * that case.
     */
    @Override
    public void setViewPager(ViewPager view) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = view;
        view.addOnPageChangeListener(this);

        iconsLayout.removeAllViews();
        // A pager without an adapter fails here with a NullPointerException from getCount, whereas
        // the library's setViewPager checks first and throws IllegalStateException.
        IconPagerAdapter adapter = (IconPagerAdapter) view.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(adapter.getIconResId(i));
            iconsLayout.addView(icon);
        }
        selectIcon(view.getCurrentItem());
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    private void selectIcon(int position) {
        for (int i = 0; i < iconsLayout.getChildCount(); i++) {
            iconsLayout.getChildAt(i).setSelected(i == position);
        }
        if (position < iconsLayout.getChildCount()) {
            final ImageView icon = (ImageView) iconsLayout.getChildAt(position);
            post(new Runnable() {
                @Override
                public void run() {
                    smoothScrollTo(icon.getLeft() - (getWidth() - icon.getWidth()) / 2, 0);
                }
            });
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        selectIcon(position);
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
