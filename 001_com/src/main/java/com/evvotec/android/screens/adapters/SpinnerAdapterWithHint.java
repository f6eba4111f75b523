/*
 * Supplies spinner rows from a string array in which entry 0 serves as a hint. The hint still
 * shows in the closed spinner but is hidden from the dropdown list, and closed-state text uses the
 * light font.
 */
package com.evvotec.android.screens.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evvotec.android.R;
import com.evvotec.android.customviews.CustomViewConstants;

/**
 * Custom adapter containing hint text for the spinner
 *
 */
public class SpinnerAdapterWithHint extends ArrayAdapter<String> {

    public SpinnerAdapterWithHint(Context context, String arr[]) {
        super(context,R.layout.spinner_dropdown_item, arr);
    }

    @Override
    public View getDropDownView(int pos, View cnvtView, ViewGroup prnt) {
        // Passing null instead of cnvtView keeps the hidden placeholder from being recycled as a
        // real row, or a real row from being reused for the hint.
        return pos == 0 ? initialiseEmptyView() : super.getDropDownView(pos, null, prnt);
    }

    @Override
    public View getView(int pos, View cnvtView, ViewGroup prnt) {
        TextView textView = (TextView)super.getView(pos,cnvtView,prnt);
        textView.setTypeface(CustomViewConstants.getLightFont(getContext()));
        return textView;
    }

    private View initialiseEmptyView() {
        View view = new View(getContext());
        view.setVisibility(View.GONE);
        return view;
    }
}
