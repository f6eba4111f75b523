/*
 * Runs the intro: a four-page ViewPager whose pages are views already in the ac_intro layout, with
 * a cross-fading full-screen background behind them. onCreate starts downloads when the network is
 * up, preloads the background drawables and wires the page indicator and buttons. Page changes
 * reach onPageSelected through the indicator, which swaps the backgrounds and shows or hides the
 * arrow buttons. Any skip or get-started button opens DashboardActivity and finishes the intro.
 */
package com.evvotec.android.screens.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.viewpagerindicator.PageIndicator;
import com.evvotec.android.R;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.services.UpdateService;
import com.evvotec.android.utils.CommonUtils;

import java.util.WeakHashMap;

public class IntroActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private static final int PAGE_COUNT = 4;

    /**
     * Cache of loaded background drawables keyed by page index; getBackground refills it on a
     * miss, so it can be emptied without breaking the pager.
     */
    private WeakHashMap<Integer, Drawable> backgroundMap = new WeakHashMap<>();
    /**
     * getBackground indexes this array by page position, so it needs one entry for each of the
     * PAGE_COUNT pages.
     */
    private static int[] backgroundResIds = new int[]{
            R.drawable.intro1,
            R.drawable.intro2,
            R.drawable.intro3,
            R.drawable.intro4
    };


    private ImageView bg1ImageView;
    private ImageView bg2ImageView;
    private static final int BACKGROUND_FADE_DURATION = 800;

    /**
     * Page whose drawable bg1ImageView is showing; starts at 0, the first page, and becomes the
     * outgoing image on the next page change.
     */
    private int prevBg1DrawablePosition = 0;

    private UpdateService.LocalBinder updateService;
    private boolean isFirstTimeLaunch = false;
    private Object updateMonitor = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WhiteLabelApplication application = (WhiteLabelApplication) this.getApplication();
        if (CommonUtils.isNetworkAvailable(this)) {
            application.startDownloads();
        }
        setContentView(R.layout.ac_intro);

        initBackgroundMap();

        CommonUtils.hideStatusBar(this);

        bg1ImageView = (ImageView) findViewById(R.id.bg1ImageView);
        bg2ImageView = (ImageView) findViewById(R.id.bg2ImageView);

        ViewPager intro = (ViewPager) findViewById(R.id.viewPager);
        intro.setAdapter(new IntroAdapter());

        PageIndicator pageIndicator = (PageIndicator) findViewById(R.id.viewPagerIndicator);
        pageIndicator.setViewPager(intro);
        pageIndicator.setOnPageChangeListener(this);

        findViewById(R.id.buttonLeft).setOnClickListener(this);
        findViewById(R.id.buttonRight).setOnClickListener(this);

        findViewById(R.id.skipIntroButton).setOnClickListener(this);
        findViewById(R.id.skipIntroButton2).setOnClickListener(this);
        findViewById(R.id.skipIntroButton3).setOnClickListener(this);
        findViewById(R.id.getStartedButton).setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);

        if (id == R.id.buttonLeft) {
            // Steps back one page, clamped at 0: on page 0, max(-1, 0) keeps the pager where it
            // is.
            viewPager.setCurrentItem(Math.max(viewPager.getCurrentItem() - 1, 0));
        } else if (id == R.id.buttonRight) {
            // Steps forward one page, clamped at index 3, the last of the four pages: on page 3,
            // min(4, 3) stays put.
            viewPager.setCurrentItem(Math.min(viewPager.getCurrentItem() + 1, 3));
        } else if (id == R.id.skipIntroButton || id == R.id.skipIntroButton2 || id == R.id.skipIntroButton3 || id == R.id.getStartedButton) {
            startActivity(new Intent(this, DashboardActivity.class));
            finish();
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageSelected(int i) {
        // Cross-fade: bg2 takes the previous page's image as a still backdrop, and bg1 is made
        // transparent, given the new image and faded to full opacity over 800 ms. Going from page
        // 0 to 1, bg2 shows intro1 while intro2 fades in on bg1.
        bg2ImageView.setImageDrawable(getBackground(prevBg1DrawablePosition));
        bg1ImageView.setAlpha(0f);
        bg1ImageView.setImageDrawable(getBackground(i));

        prevBg1DrawablePosition = i;

        ViewCompat.animate(bg1ImageView).alpha(1f).setDuration(BACKGROUND_FADE_DURATION).start();

        // The arrows hide at the ends: there is no left arrow on page 0 and no right arrow on page
        // 3.
        findViewById(R.id.buttonLeft).setVisibility(i == 0 ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.buttonRight).setVisibility(i == 3 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    class IntroAdapter extends PagerAdapter {

        public IntroAdapter() {

        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Returns the matching page view from the activity layout instead of inflating one.
         * isViewFromObject can then compare by identity, because the view itself is the key
         * object.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;

            switch (position) {
                case 0:
                    view = findViewById(R.id.page1);
                    break;
                case 1:
                    view = findViewById(R.id.page2);
                    break;
                case 2:
                    view = findViewById(R.id.page3);
                    break;
                case 3:
                    view = findViewById(R.id.page4);
                    break;
            }

            view.requestLayout();

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages live in the activity layout and are never removed
        }
    }

    /**
     * Loads every background up front. If memory runs out partway, the error goes to Crashlytics
     * and the cache is emptied, leaving getBackground to load images one at a time on demand.
     */
    private void initBackgroundMap() {
        try {
            for (int i = 0; i < backgroundResIds.length; i++) {
                backgroundMap.put(i, ResourcesCompat.getDrawable(getResources(), backgroundResIds[i], null));
            }
        } catch (OutOfMemoryError e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            backgroundMap.clear();
        }
    }

    /**
     * Returns the cached drawable for a page. When it is absent, for example after
     * initBackgroundMap cleared the map, the drawable is loaded from backgroundResIds and stored.
     */
    private Drawable getBackground(int position) {
        Drawable background = backgroundMap.get(position);

        if (background == null) {
            background = ResourcesCompat.getDrawable(getResources(), backgroundResIds[position], null);
            backgroundMap.put(position, background);
        }

        return background;
    }

}
