package com.viewpagerindicator;

/**
 * Stand-in for the ViewPagerIndicator library's icon adapter (served only as sources built on the
 * old support-library ViewPager): a pager adapter that names an icon for each page.
 */
public interface IconPagerAdapter {

    int getIconResId(int index);

    int getCount();
}
