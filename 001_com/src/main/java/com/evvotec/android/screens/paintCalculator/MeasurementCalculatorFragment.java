/*
 * Shows a tabbed set of measurement inputs and turns them into an area and a coat count for the
 * product picker. `create` stores the host activity in static fields and puts the "item only" flag
 * and item name into the arguments. `onActivityCreated` fills the pager with tabs in a fixed
 * order: the item calculator always, then doors/windows and coats unless the "item only" flag or a
 * resource flag turns them off. The calculate button takes the item area minus the door/window
 * area, plus the coats from the coats tab or a default resource. It then opens
 * `SelectProductFragment` on top of this screen.
 */
package com.evvotec.android.screens.paintCalculator;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.customviews.CalculatorTabPageIndicator;
import com.evvotec.android.screens.adapters.PaintCalculatorPagerAdapter;
import com.evvotec.android.screens.fragments.BaseFragment;
import com.evvotec.android.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class MeasurementCalculatorFragment extends BaseFragment implements View.OnClickListener {

    private static final String SHOW_ONLY_ITEM_CALCULATOR_FRAGMENT_EXTRA = "SHOW_ONLY_ITEM_CALCULATOR_FRAGMENT_EXTRA";
    private static final String ITEM_CALCULATOR_NAME_EXTRA = "ITEM_CALCULATOR_NAME_EXTRA";

    /**
     * Static, so every instance shares these values, and each call to `create` overwrites them
     * with that call's activity.
     */
    private static Activity activity;
    // app context;
    private static Context context;

    private View mCalculateBtn;

    private ItemCalculatorFragment mItemCalculatorFragment;
    private DoorsWindowCalculatorFragment mDoorsWindowCalculatorFragment;
    private CoatsCalculatorFragment mCoatsCalculatorFragment;

    /**
     * Use this instead of the constructor, because the private getters read `getArguments()` and
     * would throw on a null bundle. Each call also logs the screen name to analytics.
     */
    public static MeasurementCalculatorFragment create(Activity activity, boolean showOnlyItemCalculatorFragment, String itemCalculatorName) {
        MeasurementCalculatorFragment.activity = activity;
        MeasurementCalculatorFragment.context = activity;
        CommonUtils.sendScreenNameToAnalytics(activity,"Paint Calculator Measure");

        Bundle args = new Bundle();
        args.putBoolean(SHOW_ONLY_ITEM_CALCULATOR_FRAGMENT_EXTRA, showOnlyItemCalculatorFragment);
        args.putString(ITEM_CALCULATOR_NAME_EXTRA, itemCalculatorName);

        MeasurementCalculatorFragment fragment = new MeasurementCalculatorFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_measurement_calculator;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ViewPager pager = (ViewPager) getView().findViewById(R.id.viewPager);
        List<Fragment> fragments = new ArrayList<Fragment>();
        // The assignment inside `add` keeps a reference to the tab for `calculateSquare`. The item
        // tab is always page 0.
        fragments.add(mItemCalculatorFragment = ItemCalculatorFragment.create(getItemCalculatorName()));
        // A tab that is skipped leaves its field null; `calculateSquare` and the calculate click
        // test for that null.
        if (!showOnlyItemCalculatorFragment()) {
            if (!getResources().getBoolean(R.bool.disable_doors_and_windows_tab)) {
                fragments.add(mDoorsWindowCalculatorFragment = DoorsWindowCalculatorFragment.create());
            }
            if (!getResources().getBoolean(R.bool.disable_coats_tab)) {
                fragments.add(mCoatsCalculatorFragment = CoatsCalculatorFragment.create());
            }
        }
        pager.setAdapter(new PaintCalculatorPagerAdapter(getChildFragmentManager(), activity, fragments));
        // There are at most three pages, so a limit of 3 keeps every tab alive. Their inputs can
        // then be read while another tab is showing.
        pager.setOffscreenPageLimit(3);
        CalculatorTabPageIndicator indicator = (CalculatorTabPageIndicator) getView().findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        indicator.setVisibility(showOnlyItemCalculatorFragment() ? View.GONE : View.VISIBLE);

        View backBtn = getView().findViewById(R.id.back_button);
        backBtn.setOnClickListener(this);

        // A result of 0 means "no tint". Any exception, such as a failed cast of the host to
        // `IPaintCalculator`, is recorded and the buttons keep their layout backgrounds.
        int headerColor = 0;
        try {
            headerColor = CommonUtils.getInsideOutsideColor(context,((IPaintCalculator)activity).isSelectedInterior());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        if (headerColor != 0) {
            backBtn.setBackgroundColor(headerColor);
        }

        mCalculateBtn = getView().findViewById(R.id.calculate_btn);
        mCalculateBtn.setOnClickListener(this);

        if (headerColor != 0) {
            mCalculateBtn.setBackgroundColor(headerColor);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_button) {

            try {
                // The fragment manager is only touched while the fragment is attached, because
                // `getParentFragmentManager` throws when it is detached.
                if (isAdded()) {
                    try {
                        getParentFragmentManager().popBackStack();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else if (v.getId() == R.id.calculate_btn) {
            //Close the keyboard
            CommonUtils.hideSoftKeyboard(activity);

            // For example, 30 for the items minus 4 for the doors/windows gives 26.
            float square = calculateSquare();
            int coats;
            // With the coats tab turned off, the integer resource `default_coats_amount` supplies
            // the count.
            if (mCoatsCalculatorFragment != null) {
                coats = mCoatsCalculatorFragment.getCoatsCount();
            } else {
                coats = getResources().getInteger(R.integer.default_coats_amount);
            }

            // The product screen is added over the root layout and put on the back stack, so
            // pressing back returns here with the inputs intact.
            if (isAdded()) {
                try {
                    getParentFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.anim_slide_in, R.anim.anim_slide_out, R.anim.anim_slide_out_left, R.anim.anim_slide_out_right)
                            .add(R.id.base_activity_layout_root, SelectProductFragment.create(activity, context, square, coats))
                            .addToBackStack("SelectProductFragment")
                            .commit();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    /**
     * Allow handle Calculate Button state
     */
    public void setCalculateBtnEnabled(boolean isEnabled) {
        // Only valid after `onActivityCreated`, because `mCalculateBtn` stays null until then.
        mCalculateBtn.setEnabled(isEnabled);
    }

    /**
     * The result is not clamped: items of 10 and openings of 12 return -2.
     */
    public float calculateSquare() {
        float square = mItemCalculatorFragment.calculateSquareItems();
        if (mDoorsWindowCalculatorFragment != null) {
            square -= mDoorsWindowCalculatorFragment.calculateSquare();
        }
        return square;
    }

    /**
     * Depends on `create` having set the arguments bundle.
     */
    private boolean showOnlyItemCalculatorFragment() {
        return getArguments().getBoolean(SHOW_ONLY_ITEM_CALCULATOR_FRAGMENT_EXTRA);
    }

    private String getItemCalculatorName() {
        return getArguments().getString(ITEM_CALCULATOR_NAME_EXTRA);
    }

    private boolean isSelectedInterior() {
        return activity != null ? ((IPaintCalculator) activity).isSelectedInterior() : true;
    }
}
