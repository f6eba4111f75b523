package com.evvotec.android.customviews.color;

/**
 * Marks the class who wants to listen for color change
 *
 */
public interface OnColorChangeListener {

    /**
     * Method triggers on any color is selected.
     *
     * @param color is the color selected
     */
    void onColorChange(int color, int indexOfColor);
}
