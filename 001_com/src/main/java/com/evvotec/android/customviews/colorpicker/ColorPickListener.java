/*
 * Callbacks from ColorPickController for picker drags, gesture end, and double taps.
 */
package com.evvotec.android.customviews.colorpicker;

public interface ColorPickListener {
	void onColorPickerPositionChanged(int x, int y, int color);

	void onPickerColorStopped(int selectedColor);

	void onColorDoubleTap(int selectedColor);
}
