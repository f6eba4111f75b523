/*
 * Binds each row of a colour cursor to a swatch cell. The colour value is made opaque, and the
 * code text is drawn black or white for contrast with it. The cell background frames the row whose
 * colour id matches the one given to setSelectedColor.
 */
package com.evvotec.android.screens.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.evvotec.android.R;
import com.evvotec.android.customviews.color.SingleColorView;
import com.evvotec.android.loaders.ColorLoader;
import com.evvotec.android.utils.CommonUtils;

/**
 * Grid of the colours of a ColorLoader cursor, each a swatch with its code; the colour with the
 * selected id is framed. Item ids are the colour ids.
 */
public class ColorCursorAdapter extends CursorAdapter {

    private static final int SELECTED_FRAME_COLOR = 0xFF212121;

    /**
     * -1 frames no cell, as long as no colour has id -1.
     */
    private int selectedColorId = -1;

    public ColorCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
    }

    public void setSelectedColor(int colorId) {
        selectedColorId = colorId;
        // Rebinds the visible cells so the frame moves to the new colour at once.
        notifyDataSetChanged();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.color_grid_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Forces the alpha to 0xFF: a stored value of 0x3366CC becomes 0xFF3366CC, so a value
        // without alpha bits never draws as transparent.
        int argb = 0xFF000000 | ColorLoader.getColorValue(cursor);
        ((SingleColorView) view.findViewById(R.id.color_grid_item_swatch)).setColorForView(argb);
        TextView code = (TextView) view.findViewById(R.id.color_grid_item_code);
        code.setText(ColorLoader.getColorCode(cursor));
        code.setTextColor(CommonUtils.isColorLight(argb) ? Color.BLACK : Color.WHITE);
        view.setBackgroundColor(ColorLoader.getColorId(cursor) == selectedColorId ? SELECTED_FRAME_COLOR : Color.TRANSPARENT);
    }
}
