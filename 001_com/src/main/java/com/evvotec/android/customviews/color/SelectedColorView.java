/*
 * Shows a chosen ColorPicker as a colored panel with a label and an arrow button. setColor fills
 * the background, sets text and arrow contrast for that color, and builds the label from the name,
 * code and fandeck name. onClick then either opens ColorDetailsActivity with the stored color when
 * the arrow is tapped, or passes other clicks to the listener given through setOnClickListener.
 * init runs in both constructors, before setColor can reach the inflated children.
 */
package com.evvotec.android.customviews.color;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvotec.android.R;
import com.evvotec.android.customviews.CustomTextView;
import com.evvotec.android.screens.activities.ColorDetailsActivity;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.utils.StringUtil;

public class SelectedColorView extends LinearLayout implements View.OnClickListener {

    private ColorPicker mColorInfo;

    /**
     * Holds the listener given to the overridden setOnClickListener; outside code is reached only
     * through onClick.
     */
    private OnClickListener mOnClickListener;

    private ImageView mArrowButton;
    private CustomTextView mTextView;
    /**
     * Sent to the details screen as an extra; defaults to true.
     */
    private boolean showColorNameInDetails = true;

    public SelectedColorView(Context context) {
        super(context);
        init();
    }

    public SelectedColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    private void init() {
        // The layout is inflated into this view itself, so the lookups below find its children.
        inflate(getContext(), R.layout.view_selected_color, this);
        mArrowButton = findViewById(R.id.openDetailsButton);
        mTextView = findViewById(R.id.colorNameTextView);

        // Both children report to onClick, which tells them apart by id.
        mArrowButton.setOnClickListener(this);
        mTextView.setOnClickListener(this);
    }

    public ColorPicker getColorInfo() {
        return this.mColorInfo;
    }

    public void setColor(ColorPicker colorInfo) {

        // A null color resets the background, clears the text and forgets the previous color, so
        // the arrow opens nothing.
        if (colorInfo == null) {
            // setting color to default
            this.setBackgroundColor(Color.WHITE);
            mColorInfo = null;
            mTextView.setText("");
            return;
        }
        mColorInfo = colorInfo;

        setArrowColor(colorInfo.color_value);

        int color = CommonUtils.getARGB(colorInfo);
        this.setBackgroundColor(color);

        boolean isLightColor = CommonUtils.isColorLight(colorInfo);

        String text = colorInfo.color_name;
        // The code is appended only when present; with the resource flag false it is appended
        // even if it equals the name, with the flag true only when different from the name.
        if (!StringUtil.isEmpty(colorInfo.color_code) && (!colorInfo.color_code.equals(colorInfo.color_name)
                || !getResources().getBoolean(R.bool.dont_show_code_when_equals_name)))
            text += (StringUtil.isEmpty(text) ? "" : "\n") + colorInfo.color_code;
        if (!StringUtil.isEmpty(colorInfo.fandeck_name))
            text += (StringUtil.isEmpty(text) ? "" : "\n") + colorInfo.fandeck_name;


        // Finds the same child as mTextView, since both use colorNameTextView.
        TextView textView = findViewById(R.id.colorNameTextView);
        textView.setText(text);

        // Runs after setArrowColor, so any text color set here replaces the one set there.
        CommonUtils.setTextViewColor(textView, isLightColor);
    }


    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.openDetailsButton) {
            if (mColorInfo == null)
                return;
            Intent intent = new Intent(getContext(), ColorDetailsActivity.class);
            // The same color is sent under two keys.
            intent.putExtra("color_details", mColorInfo);
            intent.putExtra("COLOR_PICKER_EXTRA", mColorInfo);
            intent.putExtra("remove_title_button", false);
            intent.putExtra("KEY_SHOW_COLOR_NAME_IN_DETAILS", showColorNameInDetails);
            getContext().startActivity(intent);
        } else if (mOnClickListener != null) {
            mOnClickListener.onClick(view);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Super is not called, so the listener is only kept for forwarding from onClick.
        mOnClickListener = l;
    }

    public void setShowColorNameInDetails(boolean showColorNameInDetails) {
        this.showColorNameInDetails = showColorNameInDetails;
    }

    private void setArrowColor(int color) {
        // Alpha is forced to full before the lightness test, so a value stored without alpha is
        // judged by its RGB alone; for example 0x00FFFFFF tests as opaque white and gives the grey
        // arrow with light-theme text.
        if (CommonUtils.isColorLight(color | 0xFF000000)) {
            mTextView.setTextColor(CommonUtils.getResourcesColor(getResources(), R.color.abc_primary_text_material_light));
            mArrowButton.setImageResource(R.drawable.ic_right_grey);
        } else {
            mTextView.setTextColor(CommonUtils.getResourcesColor(getResources(), R.color.abc_primary_text_material_dark));
            mArrowButton.setImageResource(R.drawable.ic_right);
        }

    }

}
