/*
 * Robolectric tests of the colour-browsing rules: text search through ColorLoader, nearest-colour
 * matching in Utils, LCHColor harmony turns, and refusing a duplicate colour when a scheme is
 * added to a saved palette. The search and palette tests start the app through AppTestSupport and
 * read its database. The matching and harmony tests only build plain objects.
 */
package com.evvotec.android.screens.colours;

import static com.evvotec.android.AppTestSupport.app;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.evvotec.android.AppTestSupport;
import com.evvotec.android.R;
import com.evvotec.android.database.client.ClientDBHelper;
import com.evvotec.android.database.common.Utils;
import com.evvotec.android.database.model.LCHColor;
import com.evvotec.android.loaders.ColorLoader;
import com.evvotec.android.loaders.ColorLoaderParams;
import com.evvotec.android.screens.activities.FavouritesPalettesActivity;
import com.evvotec.android.screens.home.bean.ColorPicker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.host.AndroidHost;

/** The rules the colour-browsing jobs rest on: search, nearest colour, harmony turns, palette duplicates. */
@RunWith(RobolectricTestRunner.class)
public class ColourRulesTest {

    /**
     * JUnit applies this rule around every test in the class.
     */
    @Rule
    public final AppTestSupport.Backend server = new AppTestSupport.Backend();

    @Test
    public void aSearchMatchesNameOrCodeAnywhereGroupedByFandeckThenSequenceAndKeepsToTheVirtualFandeck() {
        // ColorLoader reads through app(), so the app is started before any search runs.
        AppTestSupport.startBehindDemoCheck();
        ColorLoaderParams search = new ColorLoaderParams();
        search.searchString = "r";
        // "r" falls inside every one of these names, for example the "r" in "Pure White". The list
        // order is the grouping by fandeck and then sequence.
        assertEquals(Arrays.asList("Pure White", "Morning Sky", "Harbour", "Brick", "Terracotta", "Fern"), names(search));

        // None of these names contains "eg-40", so these rows can only match on their codes.
        search.searchString = "eg-40";
        assertEquals(Arrays.asList("Moss", "Fern", "Sage"), names(search));

        // The same params object is reused, so the search string "e" is now combined with virtual
        // fandeck 1, which leaves three rows.
        search.searchString = "e";
        search.virtualFandeckId = 1;
        assertEquals(Arrays.asList("Pure White", "Linen", "Deep Sea"), names(search));
    }

    @Test
    public void theNearestColourIsTheExactOneIfAnyAndASharedMatchIsListedOnce() {
        ArrayList<ColorPicker> catalogue = new ArrayList<>(Arrays.asList(
                colour("Near", 0x102030), colour("Exact", 0x112131), colour("Far", 0xF0F0F0)));
        ArrayList<ColorPicker> matched = new ArrayList<>();
        // 0x112131 equals Exact. 0xE0E0E0 and 0xFFFFFF both land on Far, which is listed once.
        // Black is nearer Near (0x102030) than Exact, so Near comes last. The result keeps the
        // order in which colours were first matched.
        Utils.findMatchedColors(new Integer[]{0x112131, 0xE0E0E0, 0xFFFFFF, 0x000000}, catalogue, matched);
        List<String> names = new ArrayList<>();
        for (ColorPicker colour : matched) {
            names.add(colour.color_name);
        }
        assertEquals(Arrays.asList("Exact", "Far", "Near"), names);
    }

    @Test
    public void eachHarmonySchemeTurnsTheHueByItsOwnAngle() {
        // lightness 40, chroma 60, hue 30: schemes 3 and 4 lighten to 80 and quarter the chroma,
        // 10 to 12 take the lightness halfway there (60) and 0.7 of the chroma
        LCHColor colour = new LCHColor(40, 60, 30);
        // Scheme 5 turns the hue by 120° (30 to 150) and scheme 6 by 240° (to 270). Comparing
        // through toRGB absorbs small floating-point differences.
        assertEquals(new LCHColor(40, 60, 150).toRGB(), colour.getComplement(5).toRGB());
        assertEquals(new LCHColor(40, 60, 270).toRGB(), colour.getComplement(6).toRGB());
        // Scheme 4 turns the hue by 180° to 210, and scheme 3 keeps it at 30.
        assertEquals(new LCHColor(80, 15, 210).toRGB(), colour.getComplement(4).toRGB());
        assertEquals(new LCHColor(80, 15, 30).toRGB(), colour.getComplement(3).toRGB());
        // Schemes 10, 11 and 12 turn the hue by 0°, 240° and 120° in that order.
        assertEquals(new LCHColor(60, 42, 30).toRGB(), colour.getComplement(10).toRGB());
        assertEquals(new LCHColor(60, 42, 270).toRGB(), colour.getComplement(11).toRGB());
        assertEquals(new LCHColor(60, 42, 150).toRGB(), colour.getComplement(12).toRGB());
    }

    @Test
    public void aColourAlreadyInThePaletteIsRefusedOnceAndTheRestAreAdded() {
        AndroidHost host = AppTestSupport.startBehindDemoCheck();
        ArrayList<ColorPicker> catalogue = new ArrayList<>();
        Utils.getAllColors(app(), catalogue);
        // The two bottom slots both hold catalogue entry 5, so the scheme carries one colour
        // twice.
        Intent scheme = new Intent(app(), FavouritesPalettesActivity.class)
                .putExtra("harmony_top_color_view", catalogue.get(0))
                .putExtra("harmony_bottom_left_color_view", catalogue.get(5))
                .putExtra("harmony_bottom_middle_color_view", catalogue.get(5));
        FavouritesPalettesActivity favourites = (FavouritesPalettesActivity) host.start(scheme);
        // Creates a palette named "Mix", then taps the first palette in the list to add the
        // scheme's colours to it.
        favourites.findViewById(R.id.addPaletteButton).performClick();
        ((android.widget.EditText) favourites.findViewById(R.id.paletteNameEditText)).setText("Mix");
        favourites.findViewById(R.id.doneNewPaletteButton).performClick();
        ListView palettes = favourites.findViewById(R.id.favourites_palettes_list_view);
        palettes.performItemClick(palettes.getAdapter().getView(0, null, palettes), 0, 0);

        // Only one toast is checked, and it is the duplicate warning.
        assertEquals(app().getString(R.string.alert_color_added_already), ShadowToast.getTextOfLatestToast());
        try (SQLiteDatabase db = new ClientDBHelper(app()).getReadableDatabase();
             Cursor cursor = db.rawQuery("SELECT color_name FROM color ORDER BY _id", null)) {
            List<String> kept = new ArrayList<>();
            while (cursor.moveToNext()) {
                kept.add(cursor.getString(0));
            }
            // The color table ends with one row per distinct colour, in _id order.
            assertEquals(Arrays.asList("Pure White", "Deep Sea"), kept);
        }
    }

    /**
     * Runs the loader synchronously on the test thread. The try-with-resources closes the cursor.
     */
    private static List<String> names(ColorLoaderParams params) {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = new ColorLoader(app(), params).loadInBackground()) {
            while (cursor.moveToNext()) {
                names.add(ColorLoader.getColorName(cursor));
            }
        }
        return names;
    }

    /**
     * Sets only the name and value, which are the two fields the matching test reads.
     */
    private static ColorPicker colour(String name, int rgb) {
        ColorPicker colour = new ColorPicker();
        colour.color_name = name;
        colour.color_value = rgb;
        return colour;
    }
}
