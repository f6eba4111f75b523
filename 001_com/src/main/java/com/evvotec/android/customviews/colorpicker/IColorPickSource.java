package com.evvotec.android.customviews.colorpicker;

import android.graphics.Point;
import android.view.View;

/**
 * Gives the picker its view, per-point colors, and start point.
 */
public interface IColorPickSource {
	View getView();

	int getColorAt(int x, int y);

	Point getInitialPosition();
}
