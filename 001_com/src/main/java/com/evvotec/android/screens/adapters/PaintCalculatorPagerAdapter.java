/*
 * Serves a fixed list of calculator fragments as pager pages and names each tab from the
 * fragment's class. The doors/windows and coats pages get fixed strings. Any other page uses the
 * item name kept in its arguments.
 */
package com.evvotec.android.screens.adapters;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.evvotec.android.R;
import com.evvotec.android.screens.paintCalculator.CoatsCalculatorFragment;
import com.evvotec.android.screens.paintCalculator.DoorsWindowCalculatorFragment;

import java.util.List;

/**
 * Pages of the measurement calculator. Tab titles: the item tab shows the item's name, the others
 * "doors / windows" and "coats".
 */
public class PaintCalculatorPagerAdapter extends FragmentPagerAdapter {

    /** The argument under which ItemCalculatorFragment.create keeps the item's name. */
    private static final String ITEM_NAME_EXTRA = "ITEM_NAME_EXTRA";

    private final Activity activity;
    private final List<Fragment> fragments;

    public PaintCalculatorPagerAdapter(FragmentManager fragmentManager, Activity activity, List<Fragment> fragments) {
        // Only the visible page is moved to resumed; the neighbouring pages that the pager keeps
        // are held at started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.activity = activity;
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Fragment fragment = fragments.get(position);
        if (fragment instanceof DoorsWindowCalculatorFragment) {
            return activity.getString(R.string.doors) + " / " + activity.getString(R.string.windows);
        } else if (fragment instanceof CoatsCalculatorFragment) {
            return activity.getString(R.string.coats);
        }
        // A fragment without arguments gets an empty title, while one with arguments but no
        // ITEM_NAME_EXTRA entry gets null from getString.
        return fragment.getArguments() != null ? fragment.getArguments().getString(ITEM_NAME_EXTRA) : "";
    }
}
