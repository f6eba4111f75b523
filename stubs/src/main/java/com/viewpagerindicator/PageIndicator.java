package com.viewpagerindicator;

import androidx.viewpager.widget.ViewPager;

/**
 * Stand-in for the ViewPagerIndicator library's indicator interface (served only as sources built
 * on the old support-library ViewPager), on the androidx ViewPager: a view that follows a pager's
 * page and passes the pager's page changes on to one listener.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

    void setViewPager(ViewPager view);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
