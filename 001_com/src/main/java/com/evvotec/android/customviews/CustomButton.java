package com.evvotec.android.customviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Button that swaps a bold typeface for the medium app font and anything else for the light one,
 * as CustomTextView does.
 */
public class CustomButton extends AppCompatButton {

    public CustomButton(Context context) {
        super(context);
        setAppFont();
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAppFont();
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setAppFont();
    }

    private void setAppFont() {
        // Skipped in the layout preview, where the shared fonts are not loaded.
        if (!isInEditMode()) {
            if (getTypeface() != null && getTypeface().isBold()) {
                super.setTypeface(CustomViewConstants.getMediumFont(getContext()));
            } else {
                super.setTypeface(CustomViewConstants.getLightFont(getContext()));
            }
        }
    }
}
