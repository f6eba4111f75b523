/*
 * Queries palette ids and names from the client provider through a cursor loader, and offers
 * static helpers that read those two columns from a cursor already moved to a row.
 */
package com.evvotec.android.loaders;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import com.evvotec.android.database.client.ClientProvider;
import com.evvotec.android.database.model.Palette;

public class PaletteLoader extends CursorLoader {

    public static final String[] PROJECTION = new String[]{
            "_id",
            "name"
    };

    public PaletteLoader(Context context) {
        super(context);
        setUri(ClientProvider.PALETTES_URI);
        setProjection(PROJECTION);
        // Rows with a null name are filtered out, so every row this loader yields has a name.
        setSelection("name IS NOT NULL");
    }

    /**
     * Columns are looked up by name, so the cursor must contain both PROJECTION columns.
     */
    public static Palette toPalette(Cursor cursor) {
        Palette palette = new Palette();
        palette._id = cursor.getInt(cursor.getColumnIndex("_id"));
        palette.name = cursor.getString(cursor.getColumnIndex("name"));
        return palette;
    }

    public static int getPaletteId(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("_id"));
    }

    public static String getPaletteName(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("name"));
    }
}
