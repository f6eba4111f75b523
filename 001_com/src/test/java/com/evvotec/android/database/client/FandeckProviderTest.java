/*
 * Checks FandeckProvider's read-only access to the fandecks database: setUp deploys the bundled
 * database, then writes two fandecks, two stripes and three colours into it with plain SQL, so
 * every query has known rows. The tests then read through the resolver and check the join that
 * gives each colour its fandeck and stripe names. They also check that an unknown column, an
 * unknown path and an insert are each refused.
 */
package com.evvotec.android.database.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FandeckProviderTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        FandeckProvider.setApplicationPackage(context.getPackageName());
        resolver = context.getContentResolver();
        // the shipped asset is installed as the app's database, then filled as the update would
        ColorDBHelper.deployDatabase(context);
        // deployDatabase must come first: OPEN_READWRITE without CREATE_IF_NECESSARY fails when
        // the file does not exist.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("fandecks.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        // sort_order runs opposite to _id, so ordering by sort_order puts Modern (1) before
        // Classic (2), which the first query asserts.
        db.execSQL("INSERT INTO fandeck (_id, name, desc, sort_order) VALUES (1, 'Classic', 'Old colours', 2), (2, 'Modern', 'New colours', 1)");
        db.execSQL("INSERT INTO stripe (_id, name, fandeckid) VALUES (10, 'S1', 1), (20, 'S2', 2)");
        // Colours 100 and 101 lie on stripe 10 of fandeck 1, colour 200 on stripe 20 of fandeck 2;
        // seq sets their order within a query.
        db.execSQL("INSERT INTO color (_id, stripeid, fandeckid, pos, seq, color_name, color_code, rgb) VALUES "
                + "(100, 10, 1, 1, 1, 'Snow', 'C-1', 16777215), (101, 10, 1, 2, 2, 'Coal', 'C-2', 0), "
                + "(200, 20, 2, 1, 3, 'Sky', 'M-1', 255)");
        db.close();
    }

    @Test
    public void fandecksTheirColoursAndOneColourAreRead() {
        try (Cursor fandecks = resolver.query(FandeckProvider.allFandecksUri(),
                new String[]{FandeckProvider.FANDECK_ID, FandeckProvider.FANDECK_NAME}, null, null, "sort_order ASC")) {
            assertEquals(2, fandecks.getCount());
            fandecks.moveToFirst();
            assertEquals("Modern", fandecks.getString(1));
        }
        // fandeckColorsUri(1) must return only C-1 and C-2; the fandeck and stripe name columns
        // come from other tables, so reading Classic and S1 proves the join.
        try (Cursor colors = resolver.query(FandeckProvider.fandeckColorsUri(1),
                new String[]{ColorProvider.COLOR_CODE, ColorProvider.COLOR_FANDECK_NAME, ColorProvider.COLOR_STRIPE_NAME},
                null, null, "seq ASC")) {
            assertEquals(2, colors.getCount());
            colors.moveToFirst();
            assertEquals("C-1", colors.getString(0));
            assertEquals("Classic", colors.getString(1));
            assertEquals("S1", colors.getString(2));
        }
        // One colour is addressed by appending its _id to COLORS_URI; _id 200 is Sky with rgb 255.
        try (Cursor color = resolver.query(FandeckProvider.COLORS_URI.buildUpon().appendPath("200").build(),
                new String[]{ColorProvider.COLOR_NAME, ColorProvider.COLOR_RGB}, null, null, null)) {
            assertEquals(1, color.getCount());
            color.moveToFirst();
            assertEquals("Sky", color.getString(0));
            assertEquals(255, color.getInt(1));
        }
    }

    @Test
    public void refusedQueriesAndWrites() {
        // a column outside the colour projection map gives no cursor
        assertNull(resolver.query(FandeckProvider.allColorsUri(), new String[]{"password"}, null, null, null));
        // A path segment the provider does not handle must throw IllegalArgumentException rather
        // than return null.
        assertThrows(IllegalArgumentException.class, () ->
                resolver.query(FandeckProvider.FANDECKS_URI.buildUpon().appendPath("shops").build(), null, null, null, null));
        // Inserts are refused with IllegalAccessError, which is an Error, not an Exception.
        assertThrows(IllegalAccessError.class, () ->
                resolver.insert(FandeckProvider.FANDECKS_URI, new ContentValues()));
    }
}
