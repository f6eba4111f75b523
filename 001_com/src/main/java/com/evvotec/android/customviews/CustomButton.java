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
        CustomViewConstants.setAppFont(this);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomViewConstants.setAppFont(this);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        CustomViewConstants.setAppFont(this);
    }
}
