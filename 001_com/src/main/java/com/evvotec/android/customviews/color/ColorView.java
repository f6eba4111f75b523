/*
 * A tile that shows one ColorPicker entry: the entry's colour fills the background, and two text
 * views from view_color show its name and code. The text colour is switched on whether the colour
 * is light, so the labels stay readable on either background.
 */
package com.evvotec.android.customviews.color;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvotec.android.R;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.utils.CommonUtils;

public class ColorView extends RelativeLayout {

    private ColorPicker color;

    public ColorView(Context context) {
        super(context);
        init();
    }

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflating into this view is what lets findViewById in setColor find the two text views.
        inflate(getContext(), R.layout.view_color, this);
    }

    public void setColor(ColorPicker color) {
        // A null entry is ignored and keeps the previous colour, text and getColor result.
        if (color == null) return;

        this.color = color;

        setBackgroundColor(CommonUtils.getARGB(color));

        boolean isColorLight = CommonUtils.isColorLight(color);

        TextView nameTextView = (TextView) findViewById(R.id.nameTextView);
        nameTextView.setText(color.color_name);

        TextView codeTextView = (TextView) findViewById(R.id.codeTextView);
        codeTextView.setText(color.color_code);

        CommonUtils.setTextViewColor(nameTextView, isColorLight);
        CommonUtils.setTextViewColor(codeTextView, isColorLight);
    }

    public ColorPicker getColor() {
        return color;
    }
}
