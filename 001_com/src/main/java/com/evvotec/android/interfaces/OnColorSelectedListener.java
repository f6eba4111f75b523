package com.evvotec.android.interfaces;

import com.evvotec.android.screens.home.bean.ColorPicker;

/**
 * Callback interface for listeners that need to react when the user picks a different color.
 */
public interface OnColorSelectedListener {

    /**
     * Triggers when color changed.
     * @param colorPicker ColorPicker object that holds information about selected color value.
     */
    void onColorSelected(ColorPicker colorPicker);
}
