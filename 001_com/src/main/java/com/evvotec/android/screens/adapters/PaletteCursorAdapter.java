/*
 * Shows each row of a palette cursor as one line of text, using the platform's one-line list row
 * and reading the name through PaletteLoader's accessor.
 */
package com.evvotec.android.screens.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.evvotec.android.loaders.PaletteLoader;

/**
 * List of the palettes of a PaletteLoader cursor by name; item ids are the palette ids.
 */
public class PaletteCursorAdapter extends CursorAdapter {

    public PaletteCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The root of this platform layout is itself a TextView, which is why bindView can cast
        // the whole view to one.
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view).setText(PaletteLoader.getPaletteName(cursor));
    }
}
