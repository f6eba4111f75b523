/*
 * Lets the user pick a number of paint coats from a spinner whose first entry is a hint, followed
 * by "1" to "9"; getCoatsCount turns the choice into an int and falls back to 1 while the hint is
 * still selected.
 */
package com.evvotec.android.screens.paintCalculator;

import android.os.Bundle;
import android.widget.Spinner;

import com.evvotec.android.R;
import com.evvotec.android.screens.adapters.SpinnerAdapterWithHint;
import com.evvotec.android.screens.fragments.BaseFragment;
import com.evvotec.android.utils.CommonUtils;

public class CoatsCalculatorFragment extends BaseFragment {

    private Spinner mCoatsSpinner;

    public static CoatsCalculatorFragment create() {
        CoatsCalculatorFragment fragment = new CoatsCalculatorFragment();
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_coats_calculator;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }

    private void initView(){
        // getCoatsCount reads this field, so it may be called only after onActivityCreated has run
        // initView.
        mCoatsSpinner = (Spinner) getView().findViewById(R.id.coats_spinner);
        SpinnerAdapterWithHint coatsAdapter = new SpinnerAdapterWithHint(getActivity(), generateItemsForSpinner(getString(R.string.coats)));
        mCoatsSpinner.setAdapter(coatsAdapter);
    }

    private String[] generateItemsForSpinner(String hint){
        String[] items = new String[10];

        items[0] = hint;
        for(int j = 1; j < 10; j++){
            items[j] = String.valueOf(j);
        }

        return items;
    }

    public int getCoatsCount(){
        String count = mCoatsSpinner.getSelectedItem().toString();
        return CommonUtils.isNumeric(count)? Integer.parseInt(count) : 1 ;
    }
}
