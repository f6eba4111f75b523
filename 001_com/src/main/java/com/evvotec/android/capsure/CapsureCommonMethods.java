/*
 * Links color lookups in the fandeck content provider to the local palette database.
 * findMatchingColor turns the first matching provider row into a ColorPicker. The add methods copy
 * each selected ColorPicker into a PaletteColor and insert it into the color table under a palette
 * id. The favourite palette is created on demand by addCapsureTitleToPallete, which also sets a
 * user preference flag, and each public method opens its own ClientDBHelper database and closes it
 * at the end.
 */
package com.evvotec.android.capsure;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.database.client.ClientDBHelper;
import com.evvotec.android.database.client.FandeckProvider;
import com.evvotec.android.database.model.PaletteColor;
import com.evvotec.android.localStorage.UserSharedPreferences;
import com.evvotec.android.screens.home.bean.ColorPicker;

import java.util.ArrayList;

public class CapsureCommonMethods {

    /**
     * Returns null when no color name contains colorCode or when the query throws; otherwise the
     * first row wins.
     */
    public static ColorPicker findMatchingColor(Activity activity, String colorCode) {
        ColorPicker capsureColor = null;
        Cursor cursor = null;
        try {

            String[] projection = new String[]{"_id", "color_name",
                    "color_code", "rgb",
                    "fandeckId", "fandeckName",
                    "stripeName"
                    };

            String selection = "color_name like ?";
            // The code is wrapped in % wildcards, so a code of 123 also matches names such as 0123
            // or 1234.
            String[] selectionArgs = new String[]{"%" + colorCode + "%"};

            // Rows are ordered by rgb ascending, so among several matches the one with the lowest
            // rgb value is returned.
            cursor = activity.getContentResolver().query(FandeckProvider.allColorsUri(), projection, selection, selectionArgs, "rgb ASC");
            if (cursor != null && !cursor.isClosed()  && cursor.getCount() > 0) {
                capsureColor = new ColorPicker();
                cursor.moveToFirst();
                capsureColor.color_id = (cursor.getInt(cursor.getColumnIndex(projection[0])));
                capsureColor.color_name = (cursor.getString(cursor.getColumnIndex(projection[1])));
                capsureColor.color_code = (cursor.getString(cursor.getColumnIndex(projection[2])));
                capsureColor.color_value = (cursor.getInt(cursor.getColumnIndex(projection[3])));
                capsureColor.fandeck_id = (cursor.getInt(cursor.getColumnIndex(projection[4])));
                capsureColor.fandeck_name = (cursor.getString(cursor.getColumnIndex(projection[5])));
                capsureColor.strip_name = (cursor.getString(cursor.getColumnIndex(projection[6])));
            }

        } catch (Exception e) {
            Log.i("SpaApp", "findMatchingColor Exception " + e, e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        finally {
            // The cursor is closed in finally, so it is released on both the match path and the
            // exception path.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return capsureColor;
    }

    /**
     * Adds the selected colors to the palette named by the favourite_capsure string, creating that
     * palette when the query returns no row.
     */
    public static void addColorsToCapsureCategory(Activity activity, ArrayList<ColorPicker> selectedColorList) {
        ClientDBHelper dbHelper = new ClientDBHelper(activity);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.query("palette", new String[]{"_id"},
                "name='" + activity.getString(R.string.favourite_capsure) + "'", null, null, null, null);
        // Stays -1 only when no row was read, and in that case no color is inserted.
        int palleteId = -1;
        if (c != null && c.getCount() > 0) {
            // The palette row exists here, so the selected colors are added to it.
            if (!c.isClosed() && c.getCount() > 0) {
                c.moveToFirst();
                palleteId = c.getInt(c.getColumnIndex("_id"));
                for (ColorPicker pModel: selectedColorList) {

                    // Only entries flagged isSelected are stored; the others in the list are
                    // skipped.
                    if(pModel.isSelected) {
                        PaletteColor color = new PaletteColor();
                        color.name = pModel.color_name;
                        color.code = pModel.color_code;
                        color.fandeck = pModel.fandeck_name;
                        color.stripe = pModel.strip_name;
                        color.rgb = pModel.color_value;
                        color.colorId = pModel.color_id;
                        color.fandeckId = pModel.fandeck_id;
                        addColorToPallete(db, palleteId, color);
                    }
                }
            }

            if(!c.isClosed())
                c.close();
        } else {
            // Creates the palette then calls itself again; this ends only once the query returns the
            // row, otherwise it recurses without limit.
            if (c != null)
                c.close();
            addCapsureTitleToPallete(activity);
            addColorsToCapsureCategory(activity, selectedColorList);
        }
        // Each recursive call opens and closes its own database, so this closes the one opened at
        // the top of this call.
        db.close();
    }

    /**
     * The caller supplies the palette id; nothing here checks that a palette with that id exists,
     * and only entries flagged isSelected are inserted.
     */
    public static void addColorsToPalleteCategory(Activity activity, ArrayList<ColorPicker> selectedColorList, int palleteId) {
        ClientDBHelper dbHelper = new ClientDBHelper(activity);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        for (ColorPicker pModel: selectedColorList) {
            if(pModel.isSelected) {
                PaletteColor color = new PaletteColor();
                color.name = pModel.color_name;
                color.code = pModel.color_code;
                color.fandeck = pModel.fandeck_name;
                color.stripe = pModel.strip_name;
                color.rgb = pModel.color_value;
                color.colorId = pModel.color_id;
                color.fandeckId = pModel.fandeck_id;
                addColorToPallete(db, palleteId, color);
            }
        }
        db.close();
    }

    private static void addCapsureTitleToPallete(Activity activity) {
        ClientDBHelper dbHelper = new ClientDBHelper(activity);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues capsureValues = new ContentValues();

        capsureValues.put("name", activity.getString(R.string.favourite_capsure));
        UserSharedPreferences userSharedPreferences = UserSharedPreferences.getInstance(activity);
        // The user preference flag is set here, before the palette row named by favourite_capsure
        // is inserted.
        userSharedPreferences.putBoolean(UserSharedPreferences.IS_CAPSURE_RECORD_ADDED, true);
        db.insert("palette", null, capsureValues);
        db.close();
    }

    /**
     * Uses the database passed in and leaves closing it to the caller. The PaletteColor fields map
     * to columns, with colorId stored as color_id and fandeck as fandeckName.
     */
    private static void addColorToPallete(SQLiteDatabase db, int palleteId, PaletteColor addingColor) {
        ContentValues values = new ContentValues();
        values.put("palette_id", palleteId);
        values.put("color_name", addingColor.name);
        values.put("color_code", addingColor.code);
        values.put("rgb", addingColor.rgb);
        values.put("stripeName", addingColor.stripe);
        values.put("fandeckId", addingColor.fandeckId);
        values.put("fandeckName", addingColor.fandeck);
        values.put("color_id", addingColor.colorId);
        db.insert("color", null, values);
    }
}
