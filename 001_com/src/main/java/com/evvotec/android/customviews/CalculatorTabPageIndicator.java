/*
 * Builds its tabs in setViewPager, one equal-width TextView per adapter page, and registers itself
 * as the pager's page-change listener. A tab tap calls setCurrentItem, and the resulting
 * onPageSelected recolours the row through selectTab, so a tap and a swipe follow the same path.
 * The pager must already have its adapter, and calling setViewPager again rebuilds the tabs from
 * scratch.
 */
package com.evvotec.android.customviews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Row of tabs of the paint calculator, one per page of the pager with the adapter's page title.
 * Tapping a tab shows its page; the tab of the current page is shown selected.
 */
public class CalculatorTabPageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

    /**
     * Opaque ARGB values: the selected tab gets the dark grey with white text, every other tab the
     * light grey with black text.
     */
    private static final int SELECTED_TAB_COLOR = 0xFF424242;
    private static final int TAB_COLOR = 0xFFDDDDDD;

    private ViewPager viewPager;

    public CalculatorTabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setViewPager(ViewPager pager) {
        // Detaches from an earlier pager so its page changes no longer recolour this row.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        pager.addOnPageChangeListener(this);

        // Child index i must equal page i, because selectTab compares child indexes against page
        // positions.
        removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // 12 dp in pixels for this screen, e.g. 24 px at a density of 2.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setTypeface(CustomViewConstants.getLightFont(getContext()));
            final int page = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(page);
                }
            });
            // A width of 0 with weight 1 splits the row evenly, e.g. three pages give each tab a
            // third.
            addView(tab, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        // Marks the starting page, since no onPageSelected event arrives for the page already
        // shown.
        selectTab(pager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            // Casts each child to TextView, so only tabs may be added to this layout. A position
            // outside 0..count-1 leaves every tab unselected.
            TextView tab = (TextView) getChildAt(i);
            boolean selected = i == position;
            tab.setSelected(selected);
            tab.setBackgroundColor(selected ? SELECTED_TAB_COLOR : TAB_COLOR);
            tab.setTextColor(selected ? Color.WHITE : Color.BLACK);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        selectTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
