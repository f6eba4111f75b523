/*
 * Opening screen of the calculator. It lists the main categories from the host activity's
 * calculator model. Tapping one stores it on the host and opens `WhatPaintCalculatorFragment`. If
 * the model is not loaded, a toast is shown and the list stays empty. The header is tinted from
 * the `calculatorDefaultColor` value when that value is non-zero.
 */
package com.evvotec.android.screens.paintCalculator;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.evvotec.android.R;
import com.evvotec.android.screens.adapters.PaintCalculatorCategoryAdapter;
import com.evvotec.android.screens.fragments.BaseFragment;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.webservice.responseBean.calculator.CalculatorCategory;

public class WherePaintCalculatorFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private static Activity activity;
    // app context;
    private static Context context;

    private ListView mListView;

    public static WherePaintCalculatorFragment create(Activity activity, final Context context) {
        WherePaintCalculatorFragment.activity = activity;
        WherePaintCalculatorFragment.context = context;
        CommonUtils.sendScreenNameToAnalytics(activity,"Paint Calculator Where");
        return new WherePaintCalculatorFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_where_paint_calculator;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Replaces the static values given to `create` with the activity actually hosting this
        // fragment, and switches `context` to the application context. Later code in `onItemClick`
        // uses these values.
        activity = getActivity();
        context = activity.getApplicationContext();

        View header = findView(R.id.textView_VolumeCalculator);
        // The default is 0, and 0 leaves the layout's own header background in place.
        int defaultColor = CommonUtils.getColor(null, "calculatorDefaultColor", 0);
        if (defaultColor != 0) {
            header.setBackgroundColor(defaultColor);
        }

        mListView = (ListView) getView().findViewById(R.id.list_view);
        // Without a model, no adapter or click listener is set, so `onItemClick` cannot fire.
        if (activity != null && ((IPaintCalculator) activity).getCalculatorModel() != null) {


            PaintCalculatorCategoryAdapter categoryAdapter = new PaintCalculatorCategoryAdapter(activity, ((IPaintCalculator) activity).getCalculatorModel().getMainCategories());
            mListView.setAdapter(categoryAdapter);
            mListView.setOnItemClickListener(this);
        } else {
            Toast.makeText(context, R.string.alert_calculator_model_not_loaded, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (WherePaintCalculatorFragment.activity != null) {
            ((IPaintCalculator) WherePaintCalculatorFragment.activity).setSelectedMainCategory((CalculatorCategory) mListView.getAdapter().getItem(position));
            getBaseActivity().addFragment(WhatPaintCalculatorFragment.create(WherePaintCalculatorFragment.activity, context), true, true);
        }
    }

}
