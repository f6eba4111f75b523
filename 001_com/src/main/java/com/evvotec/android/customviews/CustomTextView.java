/*
 * A text view that, when it is built, replaces a bold typeface with the shared medium app font and
 * any other typeface with the light one. Both fonts come from CustomViewConstants, which returns
 * null until one of its load methods has run.
 */
package com.evvotec.android.customviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CustomTextView extends AppCompatTextView {

    public CustomTextView(Context context) {
        this(context, null);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode()) {
            if (getTypeface() != null && getTypeface().isBold()) {
                super.setTypeface(CustomViewConstants.getMediumFont(getContext()));
            } else {
                super.setTypeface(CustomViewConstants.getLightFont(getContext()));
            }
        }
    }

}
