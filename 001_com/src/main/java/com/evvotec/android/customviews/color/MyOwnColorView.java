/*
 * Adapts lists of ColorPicker beans to the inherited bar view. It copies each bean's color_value
 * into an integer list for the stripes, and finds a color's index in a bean list to place the
 * thumb.
 */
package com.evvotec.android.customviews.color;

import android.content.Context;
import android.util.AttributeSet;

import com.evvotec.android.screens.home.bean.ColorPicker;

import java.util.ArrayList;

public class MyOwnColorView extends MyOwnColorBarView {

    public MyOwnColorView(Context context) {
        super(context);
    }

    public MyOwnColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyOwnColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public void setThumbPosition(ArrayList<ColorPicker> colors, int color) {
        ColorPicker cp = new ColorPicker();
        cp.color_value = color;
        // This matches only if ColorPicker.equals treats a bean with just color_value set as equal
        // to a list entry; a miss gives -1, which is passed on unchanged.
        int position = colors.indexOf(cp);

        setThumbAtColor(position);
    }

    public void setThumbPosition(int position) {

        setThumbAtColor(position);
    }

    public void setStripeColors(ArrayList<ColorPicker> colorModels) {
        ArrayList<Integer> colors = new ArrayList<>();
        for (ColorPicker color : colorModels) {
            colors.add(color.color_value);
        }
        setColorsForStripes(colors);
    }

    /**
     * An empty list, not null, is passed to clear the stripes.
     */
    public void clearStripeColors() {
        setColorsForStripes(new ArrayList<Integer>());
    }
}
