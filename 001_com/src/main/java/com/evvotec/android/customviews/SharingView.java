/*
 * A LinearLayout that inflates view_sharing into itself when created from code or XML, so the
 * layout's views become its direct children.
 */
package com.evvotec.android.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.evvotec.android.R;

public class SharingView extends LinearLayout {

    public SharingView(Context context) {
        super(context);
        init();
    }

    public SharingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        View.inflate(getContext(), R.layout.view_sharing, this);
    }
}
