/*
 * Exercises ClientProvider through the app's ContentResolver: a palette row is inserted, colours
 * are inserted under the palette's URI plus COLORS_DIR, and reads and deletes go through the same
 * URIs. setUp passes the package name to the provider before the first resolver call. The delete
 * test opens ClientDBHelper's database directly and counts every row of the color table, because
 * no palette URI remains to query once the palette is gone.
 */
package com.evvotec.android.database.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientProviderTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        ClientProvider.setApplicationPackage(context.getPackageName());
        resolver = context.getContentResolver();
    }

    /**
     * Inserts a colour under the given palette; the returned URI addresses that one colour row,
     * which the delete test removes directly.
     */
    private Uri addColor(Uri palette, String code, int rgb) {
        ContentValues color = new ContentValues();
        color.put("color_name", "Colour " + code);
        color.put("color_code", code);
        color.put("rgb", rgb);
        return resolver.insert(Uri.withAppendedPath(palette, ClientProvider.COLORS_DIR), color);
    }

    @Test
    public void paletteWithTwoColoursIsStoredAndReadBack() {
        ContentValues values = new ContentValues();
        values.put(ClientProvider.PALETTE_NAME, "Living room");
        // The returned URI addresses the new palette row and is the base for its colours' URIs.
        Uri palette = resolver.insert(ClientProvider.PALETTES_URI, values);
        assertNotNull(palette);
        addColor(palette, "A-100", 0xFF0000);
        addColor(palette, "A-200", 0x00FF00);

        try (Cursor names = resolver.query(palette, null, null, null, null)) {
            names.moveToFirst();
            assertEquals("Living room", names.getString(names.getColumnIndexOrThrow(ClientProvider.PALETTE_NAME)));
        }
        try (Cursor colors = resolver.query(Uri.withAppendedPath(palette, ClientProvider.COLORS_DIR),
                new String[]{"color_code", "rgb"}, null, null, "color_code ASC")) {
            assertEquals(2, colors.getCount());
            colors.moveToFirst();
            assertEquals("A-100", colors.getString(0));
            assertEquals(0xFF0000, colors.getInt(1));
            colors.moveToNext();
            assertEquals("A-200", colors.getString(0));
        }
    }

    @Test
    public void deletingAPaletteDeletesItsColours() {
        ContentValues values = new ContentValues();
        values.put(ClientProvider.PALETTE_NAME, "Kitchen");
        Uri palette = resolver.insert(ClientProvider.PALETTES_URI, values);
        Uri color = addColor(palette, "B-1", 0x123456);
        addColor(palette, "B-2", 0x654321);

        // Deleting one colour by its own URI removes one row and leaves B-2 under the palette.
        assertEquals(1, resolver.delete(color, null, null));
        try (Cursor colors = resolver.query(Uri.withAppendedPath(palette, ClientProvider.COLORS_DIR), null, null, null, null)) {
            assertEquals(1, colors.getCount());
        }

        // Deleting the palette must also remove B-2; the count runs over the whole color table, so
        // any row left behind would show up.
        assertEquals(1, resolver.delete(palette, null, null));
        try (Cursor all = new ClientDBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM color", null)) {
            all.moveToFirst();
            assertEquals(0, all.getInt(0));
        }
    }
}
