package com.evvotec.android.screens.fandeck.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.viewpagerindicator.IconPagerAdapter;
import com.evvotec.android.R;
import com.evvotec.android.customviews.fandeck.FandeckView;
import com.evvotec.android.screens.fandeck.SearchByFandeckFragmentController;
import com.evvotec.android.screens.fandeck.bean.FandeckDetail;

import java.util.ArrayList;

/**
 * Pager over fandecks that caches one FandeckView per position in fandeckViews, so paging back
 * reuses the same view instead of building a new one.
 */
public class MyPagerAdapter extends PagerAdapter implements IconPagerAdapter {
    private Activity mContext;
    private ArrayList<FandeckDetail> mFandecks;
    private SearchByFandeckFragmentController mSearchByFandeckFragmentController;
    public ArrayList<FandeckView> fandeckViews;

    public MyPagerAdapter(Activity context, ArrayList<FandeckDetail> fandecks,
            SearchByFandeckFragmentController searchByFandeckFragmentController) {
        mContext = context;
        mFandecks = fandecks;
        mSearchByFandeckFragmentController = searchByFandeckFragmentController;
        fandeckViews = new ArrayList<FandeckView>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFandecks.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FandeckView fandeckView = null;
        // Cache hit only when a view already exists at this index; otherwise a new one is built
        // and inserted at position, with any skipped earlier positions filled first.
        if (fandeckViews.size() > position) {
            fandeckView = fandeckViews.get(position);
        } else {
            fandeckView = getNewFandeckView(position);
        }

        View view = fandeckView.getView();

        // A cached view may still be attached to an earlier container, and addView throws if the
        // child already has a parent, so it is detached first; any failure is only reported to
        // Crashlytics.
        try {
            ViewGroup parent = (ViewGroup) view.getParent();

            if (parent != null) {
                parent.removeView(view);
            } 
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        container.addView(view, 0);

        // The view itself is the page key, which isViewFromObject and destroyItem rely on.
        return view;
    }

    private FandeckView getNewFandeckView(int position) {
        FandeckView fandeckView = new FandeckView(mContext, mFandecks.get(position));
        // Inserting at position rather than appending keeps cache index equal to pager position;
        // earlier positions not yet visited are filled first so the index is never past the size.
        while (fandeckViews.size() < position) {
            fandeckViews.add(new FandeckView(mContext, mFandecks.get(fandeckViews.size())));
        }
        fandeckViews.add(position, fandeckView);

        return fandeckView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == ((View) arg1);
    }

    @Override
    public int getIconResId(int index) {
        return R.drawable.selector_ic_page_indicator;
    }
}
