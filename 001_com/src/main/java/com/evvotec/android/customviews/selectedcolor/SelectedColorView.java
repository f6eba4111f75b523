package com.evvotec.android.customviews.selectedcolor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.evvotec.android.R;
import com.evvotec.android.customviews.CustomViewConstants;

/**
 * Builds or takes over a single-colour row (swatch, name, code, delete and arrow, the views that
 * CommonUtils.showSingleColorView fills) in the app fonts. Not a view itself: getView gives the
 * row.
 */
public class SelectedColorView {

    private final View view;

    public SelectedColorView(Context context) {
        this(context, LayoutInflater.from(context).inflate(R.layout.view_single_color, null));
    }

    public SelectedColorView(Context context, View view) {
        this.view = view;
        CustomViewConstants.setFonts(context, view);
    }

    public View getView() {
        return view;
    }
}
