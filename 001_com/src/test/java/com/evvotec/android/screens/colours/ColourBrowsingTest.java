/*
 * Exercises the colour screens end to end on Robolectric: each test starts the app through
 * AppTestSupport and reaches screens from the dashboard's side menu or by starting their intents
 * directly. The expectations rest on a twelve-colour catalogue split over two fandecks, with names
 * such as Harbour, Terracotta, Poppy and Fern at fixed grid positions. Private helpers tap list
 * rows by building a row from the adapter and calling performItemClick, answer dialogs, wait for
 * started intents without following them, read palette colours straight from the client database,
 * and work out touch points on the fandeck fan. Picker modes are checked through the shadow
 * activity's result code and extras and through CommonUtils' active colour.
 */
package com.evvotec.android.screens.colours;

import static com.evvotec.android.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;
import android.widget.TextView;

import com.evvotec.android.AppTestSupport;
import com.evvotec.android.R;
import com.evvotec.android.screens.activities.AllColorsActivity;
import com.evvotec.android.screens.activities.DashboardActivity;
import com.evvotec.android.screens.activities.PalleteColorListActivity;
import com.evvotec.android.screens.activities.ColorInfoActivity;
import com.evvotec.android.screens.activities.ColorReplaceActivity;
import com.evvotec.android.screens.activities.HarmonyActivity;
import com.evvotec.android.screens.common.BaseFragment;
import com.evvotec.android.screens.activities.FavouritesPalettesActivity;
import com.evvotec.android.customviews.color.ColorView;
import com.evvotec.android.database.client.ClientDBHelper;
import com.evvotec.android.database.common.Utils;
import com.evvotec.android.screens.activities.ImpressionsActivity;
import com.evvotec.android.screens.activities.PaintActivity;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.screens.activities.ColorDetailsActivity;
import com.evvotec.android.screens.activities.ComplementaryColorsActivity;
import com.evvotec.android.screens.activities.SearchByFandeckActivity;
import com.evvotec.android.screens.fandeck.adapter.MyPagerAdapter;
import com.evvotec.android.screens.activities.InfoDialogActivity;
import com.evvotec.android.screens.activities.SearchByColorActivity;
import com.evvotec.android.screens.activities.SearchByColorResultActivity;
import com.evvotec.android.customviews.color.MyOwnColorView;
import com.evvotec.android.screens.home.SearchByColorFragment;
import com.evvotec.android.screens.adapters.FandeckColorCursorAdapter;
import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.utils.CommonUtils;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.AndroidHost;

/** The colour-browsing jobs, reached from the running program behind the demo check. */
@RunWith(RobolectricTestRunner.class)
public class ColourBrowsingTest {

    /**
     * JUnit rule giving each test method the backend; the field must be public for JUnit to accept
     * it.
     */
    @Rule
    public final AppTestSupport.Backend server = new AppTestSupport.Backend();

    /** Opens the side menu from the dashboard and taps the row that shows the item. */
    private static <T extends Activity> T fromMenu(AndroidHost host, int menuItem, Class<T> screen) {
        // The dashboard is opened and its more button pressed, so the menu exists before its rows
        // are searched.
        BaseActivity dashboard = AppTestSupport.open(host, DashboardActivity.class, null);
        dashboard.findViewById(R.id.dashboard_more).performClick();
        ListView menu = dashboard.getMenu();
        int row = 0;
        // Rows are built fresh from the adapter instead of read from the list's children, so they
        // need not be laid out; the loop stops at the first row holding the item's view id.
        while (row < menu.getCount() && menu.getAdapter().getView(row, null, menu).findViewById(menuItem) == null) {
            row++;
        }
        // row equals the count only when no row holds the item, which fails the test with the item
        // id.
        assertTrue("no menu row " + menuItem, row < menu.getCount());
        tap(menu, row);
        // Waits up to 5000 ms for the target screen to come on top; null means it never did.
        T opened = host.runUntilOnTop(screen, 5000);
        assertNotNull(host.describe(), opened);
        return opened;
    }

    /** The frame colour of a grid cell as the grid draws it. */
    private static int cellColour(GridView grid, int position) {
        // Builds a fresh cell view for the position and casts its background to ColorDrawable, so
        // a cell with any other background type throws ClassCastException.
        return ((ColorDrawable) grid.getAdapter().getView(position, null, grid).getBackground()).getColor();
    }

    /**
     * Acts as a user tap: a fresh row view from the adapter goes to performItemClick with the
     * adapter's id, which calls the list's item-click listener. Nothing is scrolled or laid out.
     */
    private static void tap(AdapterView<?> list, int position) {
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        View row = adapter.getView(position, null, list);
        list.performItemClick(row, position, adapter.getItemId(position));
    }

    @Test
    public void allColoursMarksTheActiveColourSearchesByFandeckAndReturnsAPick() {
        AndroidHost host = AppTestSupport.startBehindDemoCheck();
        AllColorsActivity screen = fromMenu(host, R.id.menu_item_color_all, AllColorsActivity.class);
        GridView grid = screen.findViewById(R.id.color_grid);
        // Twelve cells means the whole catalogue is loaded.
        assertTrue(host.runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 12, 5000));

        // Position 4 is Harbour; the pick becomes the app-wide active colour and its name shows on
        // screen.
        tap(grid, 4);
        ColorPicker picked = CommonUtils.getActiveColor(app());
        assertEquals("Harbour", picked.color_name);
        assertTrue(host.describe().contains("Harbour"));
        // Only the picked cell gets a coloured frame; its neighbour at 3 stays transparent.
        assertEquals(Color.TRANSPARENT, cellColour(grid, 3));
        assertTrue(cellColour(grid, 4) != Color.TRANSPARENT);

        shadowOf(screen).clickMenuItem(R.id.search);
        EditText search = screen.findViewById(R.id.searchEditText);
        // Searching for the single letter e matches colours in both fandecks.
        search.setText("e");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        GridView results = screen.findViewById(R.id.search_result_color_grid);
        assertTrue(host.runUntil(() -> results.getVisibility() == View.VISIBLE, 5000));
        // Advances the host's clock by 600 ms before the result adapter is read.
        host.passTime(600);
        // The result grid wraps a FandeckColorCursorAdapter in the sticky-header wrapper; the
        // inner adapter holds the header counts and titles.
        FandeckColorCursorAdapter found = (FandeckColorCursorAdapter)
                ((StickyGridHeadersBaseAdapterWrapper) results.getAdapter()).getWrappedAdapter();
        // Two headers, with three matches under the first.
        assertEquals(2, found.getNumHeaders());
        assertEquals(3, found.getCountForHeader(0));
        assertEquals("Interior Classics", ((TextView) found.getHeaderView(0, null, results)).getText().toString());
        assertEquals("Exterior Guard", ((TextView) found.getHeaderView(1, null, results)).getText().toString());
        // Rows are found by item id because the wrapper puts headers between colours: cursor row 3
        // is the first colour after the first header's three, Brick.
        tapItem(results, found.getItemId(3));
        assertEquals("Brick", CommonUtils.getActiveColor(app()).color_name);
        // Picking a result brings back the full grid and hides the results.
        assertTrue(host.runUntil(() -> grid.getVisibility() == View.VISIBLE && results.getVisibility() != View.VISIBLE, 5000));
        tap(grid, 7);
        assertEquals("Terracotta", CommonUtils.getActiveColor(app()).color_name);

        // ACTION_FOR_RESULT starts the picker form, where one tap finishes the screen with
        // RESULT_OK.
        Intent forResult = new Intent(app(), AllColorsActivity.class).setAction("ACTION_FOR_RESULT");
        AllColorsActivity picker = (AllColorsActivity) host.start(forResult);
        GridView pickerGrid = picker.findViewById(R.id.color_grid);
        assertTrue(host.runUntil(() -> pickerGrid.getAdapter() != null && pickerGrid.getAdapter().getCount() == 12, 5000));
        tap(pickerGrid, 9);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picked Moss, position 9, is also stored as the active colour.
        assertEquals("Moss", CommonUtils.getActiveColor(app()).color_name);
    }

    @Test
    public void searchByColourKeepsGridAndStripeInStepSearchesAndReturnsThePickedColour() {
        AndroidHost host = AppTestSupport.startBehindDemoCheck();
        AppTestSupport.open(host, SearchByColorActivity.class, null);
        // The search screen first shows the start-up info dialog, which must be closed before the
        // screen is on top again.
        InfoDialogActivity startupInfo = host.runUntilOnTop(InfoDialogActivity.class, 5000);
        assertNotNull(host.describe(), startupInfo);
        assertTrue(host.describe(), host.describe().contains(app().getString(R.string.info_dialog_app_statup_title)));
        startupInfo.findViewById(R.id.dialog_close_btn_view).performClick();
        SearchByColorActivity screen = host.runUntilOnTop(SearchByColorActivity.class, 5000);
        assertNotNull(host.describe(), screen);

        GridView grid = screen.findViewById(R.id.color_grid);
        assertTrue(host.runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 12, 5000));
        tap(grid, 7);
        assertEquals("Terracotta", CommonUtils.getActiveColor(app()).color_name);
        // The picked colour shows with its code, EG-301 for Terracotta at position 7.
        assertTrue(host.describe(), host.describe().contains("Terracotta | EG-301"));

        SearchByColorFragment fragment = (SearchByColorFragment) screen.myMainFragment;
        // The fragment's btn_right2 makes the search field's parent visible.
        fragment.btn_right2.performClick();
        EditText search = screen.findViewById(R.id.search_by_colour_search_et);
        assertEquals(View.VISIBLE, ((View) search.getParent()).getVisibility());
        search.setText("e");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchByColorResultActivity results = host.runUntilOnTop(SearchByColorResultActivity.class, 5000);
        assertNotNull(host.describe(), results);
        AdapterView<?> list = results.findViewById(R.id.search_by_color_result_colors_lv);
        // Eleven entries: two header rows and nine colours, the second header at position 4, so
        // three colours sit under the first and six under the second.
        assertEquals(2 + 9, list.getAdapter().getCount());
        assertEquals("Interior Classics", list.getAdapter().getItem(0));
        assertEquals("Exterior Guard", list.getAdapter().getItem(4));
        // Position 5 is the first colour under the second header, Brick; the tap goes back to the
        // search screen.
        tap(list, 5);
        assertNotNull(host.runUntilOnTop(SearchByColorActivity.class, 5000));
        assertEquals("Brick", CommonUtils.getActiveColor(app()).color_name);
        assertTrue(host.describe(), host.describe().contains("Brick | EG-300"));

        MyOwnColorView stripe = screen.findViewById(R.id.search_by_colour_color_bar);
        stripe.draw(new Canvas(Bitmap.createBitmap(stripe.getWidth(), stripe.getHeight(), Bitmap.Config.ARGB_8888)));
        // A point 40 px in from the stripe's right edge at y 10 must map to a colour past index 6,
        // and the grid's selection must follow the stripe.
        int nearEnd = stripe.getWidth() - 40;
        stripe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, nearEnd, 10, 0));
        assertTrue(stripe.getColorPosition(nearEnd, 10) > 6);
        assertEquals(stripe.getColorPosition(nearEnd, 10), grid.getSelectedItemPosition());

        // screen_mode 1 opens the picker form: a grid tap selects, and tapping the selected-colour
        // view returns the colour as the selected_color extra.
        Intent pick = new Intent(app(), SearchByColorActivity.class).putExtra("screen_mode", 1);
        SearchByColorActivity picker = (SearchByColorActivity) host.start(pick);
        GridView pickerGrid = picker.findViewById(R.id.color_grid);
        assertTrue(host.runUntil(() -> pickerGrid.getAdapter() != null && pickerGrid.getAdapter().getCount() == 12, 5000));
        tap(pickerGrid, 2);
        picker.findViewById(R.id.search_by_colour_selected_color_view).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("Linen", ((ColorPicker) shadowOf(picker).getResultIntent().getSerializableExtra("selected_color")).color_name);
    }

    @Test
    public void colourCollectionsFanOpensAStripeAPickShowsAndAnotherFandeckIsChosen() {
        AndroidHost host = AppTestSupport.startBehindDemoCheck();
        SearchByFandeckActivity screen = fromMenu(host, R.id.menu_item_color_collections, SearchByFandeckActivity.class);
        ViewPager pager = screen.findViewById(R.id.search_by_fandeck_view_pager);
        // Two pages, one per fandeck.
        assertTrue(host.runUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2, 5000));
        // Half a second passes before the fan is touched.
        host.passTime(500);

        // The stripe at 60 degrees on the first fandeck holds Pure White, Chalk and Linen under
        // Whites.
        LinearLayout stripe = tapStripe(host, pager, 60);
        assertTrue(host.describe(), host.describe().contains("Pure White IC-100 | Chalk IC-101 | Linen IC-102 | Whites"));
        // Child 1 of the opened stripe is Chalk; tapping it shows its name, code and fandeck.
        stripe.getChildAt(1).performClick();
        assertTrue(host.describe(), host.describe().contains("Chalk IC-101 Interior Classics"));

        shadowOf(screen).clickMenuItem(R.id.select_fandeck);
        host.passTime(300);
        ListView fandecks = screen.findViewById(R.id.select_another_fandeck_lv);
        assertEquals(2, fandecks.getAdapter().getCount());
        // The arrow in row 1 shows that fandeck's description in a dialog instead of choosing it.
        fandecks.getAdapter().getView(1, null, fandecks).findViewById(R.id.layoutArrow).performClick();
        assertEquals("Weatherproof facade colours", AppTestSupport.dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        // Tapping row 1 itself turns the pager to the second fandeck.
        tap(fandecks, 1);
        host.passTime(500);
        assertEquals(1, pager.getCurrentItem());
        LinearLayout reds = tapStripe(host, pager, 60);
        // The stripe at 60 degrees there holds four colours, and child 2 shows name and code on
        // two lines.
        assertEquals(4, reds.getChildCount());
        assertEquals("Poppy\nEG-302", ((TextView) reds.getChildAt(2)).getText().toString());

        SearchByFandeckActivity picker = (SearchByFandeckActivity) host.start(
                new Intent(app(), SearchByFandeckActivity.class).setAction("ACTION_FOR_RESULT"));
        ViewPager pickerPager = picker.findViewById(R.id.search_by_fandeck_view_pager);
        assertTrue(host.runUntil(() -> pickerPager.getAdapter() != null && pickerPager.getAdapter().getCount() == 2, 5000));
        host.passTime(500);
        // In picker form, child 2 of the stripe, Linen, finishes the screen with RESULT_OK and
        // becomes the active colour.
        tapStripe(host, pickerPager, 60).getChildAt(2).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("Linen", CommonUtils.getActiveColor(app()).color_name);
    }

    @Test
    public void colourDetailsShowTheTappedColourKeepItInAPaletteOnceShareAndOpenTheRelatedScreens() {
        AndroidHost host = AppTestSupport.startBehindDemoCheck();
        AllColorsActivity all = fromMenu(host, R.id.menu_item_color_all, AllColorsActivity.class);
        GridView grid = all.findViewById(R.id.color_grid);
        assertTrue(host.runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 12, 5000));
        // Position 8 is Poppy; openDetailsButton opens its details screen.
        tap(grid, 8);
        all.findViewById(R.id.openDetailsButton).performClick();
        ColorDetailsActivity details = host.runUntilOnTop(ColorDetailsActivity.class, 5000);
        assertNotNull(host.describe(), details);
        assertTrue(host.describe(), host.describe().contains("Poppy | EG-302 | Exterior Guard"));

        details.findViewById(R.id.favoritesButton).performClick();
        ListView palettes = details.findViewById(R.id.paletteListView);
        assertTrue(host.runUntil(() -> palettes.getAdapter() != null, 5000));
        // With no palettes saved yet, the list holds a single row, which starts a new palette once
        // named.
        assertEquals(1, palettes.getAdapter().getCount());
        tap(palettes, 0);
        ((EditText) details.findViewById(R.id.paletteNameEditText)).setText("Hall");
        // Saving the name puts Poppy in the new Hall palette and confirms with a toast; a second
        // later the palette panel is hidden.
        details.findViewById(R.id.doneNewPaletteButton).performClick();
        assertEquals(app().getString(R.string.alert_added_color_sucessfully), ShadowToast.getTextOfLatestToast());
        host.passTime(1000);
        assertEquals(View.GONE, details.findViewById(R.id.paletteLayout).getVisibility());
        details.findViewById(R.id.favoritesButton).performClick();
        // The list now holds two rows; tapping row 0, Hall, again is refused because Poppy is
        // already in it.
        assertTrue(host.runUntil(() -> palettes.getAdapter().getCount() == 2, 5000));
        tap(palettes, 0);
        assertEquals(app().getString(R.string.alert_color_added_already), ShadowToast.getTextOfLatestToast());

        // With storage permission granted, share starts a chooser around an image send intent.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        details.findViewById(R.id.shareButton).performClick();
        // peekNextStartedActivity leaves the intent queued, unlike getNextStartedActivity.
        Intent chooser = shadowOf(app()).peekNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Runs the host 100 ms before the next button is pressed.
        host.runUntil(() -> false, 100);

        // The colour reaches the impressions screen as the color_details extra.
        details.findViewById(R.id.impressionsButton).performClick();
        assertEquals("Poppy", ((ColorPicker) shadowOf(app()).peekNextStartedActivity().getSerializableExtra("color_details")).color_name);
        assertNotNull(host.runUntilOnTop(ImpressionsActivity.class, 5000));
        // Finishing the top screen returns to the details screen; the same is done after paint.
        host.top().finish();
        assertNotNull(host.runUntilOnTop(ColorDetailsActivity.class, 5000));
        details.findViewById(R.id.paintButton).performClick();
        assertNotNull(host.runUntilOnTop(PaintActivity.class, 5000));
        host.top().finish();
        assertNotNull(host.runUntilOnTop(ColorDetailsActivity.class, 5000));

        details.findViewById(R.id.complementaryColorsButton).performClick();
        assertNotNull(host.describe(), host.runUntilOnTop(ComplementaryColorsActivity.class, 5000));
        assertTrue(host.describe(), host.describe().contains("Poppy | EG-302"));
        host.top().finish();

        // With DispenserButtonEnabled set in the app's shared preferences, a newly started details
        // screen shows the order button.
        WhiteLabelApplication.getSharedPreferences().edit().putBoolean("DispenserButtonEnabled", true).apply();
        ColorDetailsActivity again = (ColorDetailsActivity) host.start(new Intent(app(), ColorDetailsActivity.class));
        View order = again.findViewById(R.id.orderButton);
        assertEquals(View.VISIBLE, order.getVisibility());
        order.performClick();
        // the stand-in's sign-in service, like the real one, refuses a reset without an e-mail address
        String failed = app().getString(R.string.alert_reset_failed);
        assertTrue(host.describe(), host.runUntil(() -> failed.equals(AppTestSupport.dialogMessage()), 10000));
        // ordered again and left at once: the answer finds no screen, and the details below share on their own
        order.performClick();
        // Finished while the second order is still pending, so the answer comes back after the
        // screen is destroyed.
        again.finish();
        assertTrue(host.runUntil(again::isDestroyed, 5000));
        // Two seconds pass so any late answer arrives while the screen is gone.
        host.passTime(2000);
        // With storage permission denied, share asks for the permission instead of starting a
        // chooser.
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        details.findViewById(R.id.shareButton).performClick();
        assertNotNull(shadowOf(details).getLastRequestedPermission());
    }

    @Test
    public void complementaryColoursShowTheNearestCatalogueColoursOfEachSchemeAndGoIntoAPalette() {
        AndroidHost host = AppTestSupport.startBehindDemoCheck();
        ArrayList<ColorPicker> catalogue = new ArrayList<>();
        // getAllColors fills the list from the catalogue; index 4 is Harbour, the same colour as
        // grid position 4.
        Utils.getAllColors(app(), catalogue);
        ColorPicker harbour = catalogue.get(4);
        ColorDetailsActivity details = (ColorDetailsActivity) host.start(
                new Intent(app(), ColorDetailsActivity.class).putExtra("COLOR_PICKER_EXTRA", harbour));
        details.findViewById(R.id.complementaryColorsButton).performClick();
        ComplementaryColorsActivity screen = host.runUntilOnTop(ComplementaryColorsActivity.class, 5000);
        assertNotNull(host.describe(), screen);
        // The first swatch shows the colour passed in.
        assertEquals(harbour, ((ColorView) screen.findViewById(R.id.color1View)).getColor());

        // Buttons and expected names line up by index; a scheme with one name has only two
        // colours, so the third swatch is hidden.
        int[] buttons = {R.id.complementary1Button, R.id.complementary2Button, R.id.complementary3Button, R.id.complementary4Button};
        String[][] schemes = {{"Terracotta", "Fern"}, {"Linen"}, {"Morning Sky", "Morning Sky"}, {"Sage", "Sage"}};
        for (int i = 0; i < buttons.length; i++) {
            screen.findViewById(buttons[i]).performClick();
            ColorView second = screen.findViewById(R.id.color2View);
            ColorView third = screen.findViewById(R.id.color3View);
            assertEquals(schemes[i][0], second.getColor().color_name);
            if (schemes[i].length == 2) {
                assertEquals(View.VISIBLE, third.getVisibility());
                assertEquals(schemes[i][1], third.getColor().color_name);
            } else {
                assertEquals(View.GONE, third.getVisibility());
            }
        }
        // After the loop the fourth scheme is shown, so the third swatch holds its second partner,
        // Sage.
        ColorPicker partner = ((ColorView) screen.findViewById(R.id.color3View)).getColor();
        // Tapping a swatch opens that colour's details, showing its name and code.
        screen.findViewById(R.id.color3View).performClick();
        assertNotNull(host.runUntilOnTop(ColorDetailsActivity.class, 5000));
        assertTrue(host.describe(), host.describe().contains(partner.color_name + " | " + partner.color_code));
        host.top().finish();

        assertNotNull(host.runUntilOnTop(ComplementaryColorsActivity.class, 5000));
        ColorPicker second = ((ColorView) screen.findViewById(R.id.color2View)).getColor();
        ColorPicker third = ((ColorView) screen.findViewById(R.id.color3View)).getColor();
        // The addFavorites item opens the palette screen to save the three shown colours.
        shadowOf(screen).clickMenuItem(R.id.addFavorites);
        FavouritesPalettesActivity favourites = host.runUntilOnTop(FavouritesPalettesActivity.class, 5000);
        assertNotNull(host.describe(), favourites);
        favourites.findViewById(R.id.addPaletteButton).performClick();
        ((EditText) favourites.findViewById(R.id.paletteNameEditText)).setText("Far scheme");
        favourites.findViewById(R.id.doneNewPaletteButton).performClick();
        ListView palettes = favourites.findViewById(R.id.favourites_palettes_list_view);
        assertEquals(1, palettes.getAdapter().getCount());
        // Tapping the new palette saves the scheme and finishes the palette screen; the palette
        // then holds Harbour and the two partners in that order.
        tap(palettes, 0);
        assertTrue(favourites.isFinishing());
        assertEquals(Arrays.asList(harbour.color_name, second.color_name, third.color_name), paletteColourNames("Far scheme"));
    }

    @Test
    public void colourInfoShowsItsColourAndItsTitleBarActionsLeadToPaletteReplaceHarmonyAndSelection() {
        AndroidHost host = AppTestSupport.startBehindDemoCheck();
        AppTestSupport.open(host, SearchByColorActivity.class, null);
        host.runUntilOnTop(InfoDialogActivity.class, 5000).findViewById(R.id.dialog_close_btn_view).performClick();
        SearchByColorActivity search = host.runUntilOnTop(SearchByColorActivity.class, 5000);
        GridView grid = search.findViewById(R.id.color_grid);
        assertTrue(host.runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 12, 5000));
        // Position 10 is Fern; tapping the selected-colour view opens its info screen.
        tap(grid, 10);
        search.findViewById(R.id.search_by_colour_selected_color_view).performClick();
        ColorInfoActivity info = host.runUntilOnTop(ColorInfoActivity.class, 5000);
        assertNotNull(host.describe(), info);
        assertTrue(host.describe(), host.describe().contains("Greens | Fern | EG-401"));
        assertNotNull(((ImageView) info.findViewById(R.id.color_info_fandeck_cover_iv)).getDrawable());
        BaseFragment bar = (BaseFragment) info.myMainFragment;
        // btn_right5 is hidden on an info screen opened from search, but shows on one opened from
        // harmony below.
        assertEquals(View.GONE, bar.btn_right5.getVisibility());

        // btn_right1 opens the palette screen; picking the new Garden palette adds Fern and
        // returns to the info screen.
        bar.btn_right1.performClick();
        FavouritesPalettesActivity favourites = host.runUntilOnTop(FavouritesPalettesActivity.class, 5000);
        assertNotNull(host.describe(), favourites);
        favourites.findViewById(R.id.addPaletteButton).performClick();
        ((EditText) favourites.findViewById(R.id.paletteNameEditText)).setText("Garden");
        favourites.findViewById(R.id.doneNewPaletteButton).performClick();
        tap((ListView) favourites.findViewById(R.id.favourites_palettes_list_view), 0);
        assertNotNull(host.runUntilOnTop(ColorInfoActivity.class, 5000));
        assertEquals(Arrays.asList("Fern"), paletteColourNames("Garden"));

        // btn_right4 opens colour replace with Fern as the color_details extra.
        bar.btn_right4.performClick();
        assertEquals("Fern", ((ColorPicker) shadowOf(app()).peekNextStartedActivity().getSerializableExtra("color_details")).color_name);
        assertNotNull(host.runUntilOnTop(ColorReplaceActivity.class, 5000));
        host.top().finish();
        assertNotNull(host.runUntilOnTop(ColorInfoActivity.class, 5000));

        // btn_right2 opens harmony and finishes the info screen.
        bar.btn_right2.performClick();
        HarmonyActivity harmony = host.runUntilOnTop(HarmonyActivity.class, 5000);
        assertNotNull(host.describe(), harmony);
        assertTrue(info.isFinishing());
        // The first harmony method pairs Harbour and Terracotta; the second shows Linen with the
        // second layout hidden; the fourth puts Terracotta left and Harbour in the middle.
        assertEquals("Harbour", text(harmony, R.id.harmony_name_left_view));
        assertEquals("Terracotta", text(harmony, R.id.harmony_name_middle_view));
        harmony.findViewById(R.id.harmony_method_second_from_left_view).performClick();
        assertEquals("Linen", text(harmony, R.id.harmony_name_left_view));
        assertEquals(View.GONE, harmony.findViewById(R.id.harmony_second_layout).getVisibility());
        harmony.findViewById(R.id.harmony_method_forth_from_left_view).performClick();
        assertEquals("Terracotta", text(harmony, R.id.harmony_name_left_view));
        assertEquals("Harbour", text(harmony, R.id.harmony_name_middle_view));

        // Tapping the left colour opens its own info screen, where btn_right5 sets it as the
        // active colour.
        harmony.findViewById(R.id.harmony_left_color_view).performClick();
        ColorInfoActivity partner = host.runUntilOnTop(ColorInfoActivity.class, 5000);
        assertNotNull(host.describe(), partner);
        assertTrue(host.describe(), host.describe().contains("Terracotta | EG-301"));
        BaseFragment partnerBar = (BaseFragment) partner.myMainFragment;
        assertEquals(View.VISIBLE, partnerBar.btn_right5.getVisibility());
        partnerBar.btn_right5.performClick();
        assertEquals("Terracotta", CommonUtils.getActiveColor(app()).color_name);

        // btn_right3 opens impressions with the same colour as color_details.
        partnerBar.btn_right3.performClick();
        assertEquals("Terracotta", ((ColorPicker) shadowOf(app()).peekNextStartedActivity().getSerializableExtra("color_details")).color_name);
        assertNotNull(host.runUntilOnTop(ImpressionsActivity.class, 5000));
    }

    @Test
    public void favouritePalettesAreMadeListedDeletedPickedAndTheirColoursShownDeletedAndMailed() {
        AndroidHost host = AppTestSupport.startBehindDemoCheck();
        ArrayList<ColorPicker> catalogue = new ArrayList<>();
        Utils.getAllColors(app(), catalogue);
        FavouritesPalettesActivity favourites = fromMenu(host, R.id.menu_item_favorites, FavouritesPalettesActivity.class);
        ListView palettes = favourites.findViewById(R.id.favourites_palettes_list_view);
        // Each name goes through the add button, the name field and done, giving two palettes.
        for (String name : new String[]{"Reds", "Blues"}) {
            favourites.findViewById(R.id.addPaletteButton).performClick();
            ((EditText) favourites.findViewById(R.id.paletteNameEditText)).setText(name);
            favourites.findViewById(R.id.doneNewPaletteButton).performClick();
        }
        assertEquals(2, palettes.getAdapter().getCount());
        // In delete mode, tapping the second row and confirming removes it; the second press on
        // delete leaves the mode before rows are tapped again.
        favourites.findViewById(R.id.deletePaletteButton).performClick();
        tap(palettes, 1);
        confirm();
        assertEquals(1, palettes.getAdapter().getCount());
        favourites.findViewById(R.id.deletePaletteButton).performClick();

        // Catalogue colours 6 and 8 go into the one remaining palette from their own details
        // screens; each details screen is finished after its pick.
        for (int colour : new int[]{6, 8}) {
            ColorDetailsActivity details = (ColorDetailsActivity) host.start(
                    new Intent(app(), ColorDetailsActivity.class).putExtra("COLOR_PICKER_EXTRA", catalogue.get(colour)));
            details.findViewById(R.id.favoritesButton).performClick();
            ListView choice = details.findViewById(R.id.paletteListView);
            assertTrue(host.runUntil(() -> choice.getAdapter() != null, 5000));
            tap(choice, 0);
            details.finish();
        }
        assertNotNull(host.runUntilOnTop(FavouritesPalettesActivity.class, 5000));

        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage permission is granted first, so the mail button below can write swatch images.
        tap(palettes, 0);
        PalleteColorListActivity list = host.runUntilOnTop(PalleteColorListActivity.class, 5000);
        assertNotNull(host.describe(), list);
        ListView colours = list.findViewById(R.id.palettes_color_list_view);
        assertEquals(2, colours.getAdapter().getCount());
        assertTrue(host.describe(), host.describe().contains("Reds"));
        tap(colours, 0);
        assertNotNull(host.runUntilOnTop(ColorDetailsActivity.class, 5000));
        assertTrue(host.describe(), host.describe().contains("Poppy | EG-302"));
        host.top().finish();
        assertNotNull(host.runUntilOnTop(PalleteColorListActivity.class, 5000));

        list.findViewById(R.id.emailButton).performClick();
        // awaitStarted peeks at the chooser intent without following it.
        Intent chooser = awaitStarted(host);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        // Each palette colour is attached as a URI from the app's FileProvider authority, and the
        // image files are written under files/palette_images.
        ArrayList<Uri> swatches = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, swatches.size());
        assertEquals(app().getPackageName() + ".FileProvider", swatches.get(0).getAuthority());
        assertTrue(new File(app().getFilesDir(), "palette_images/color1.jpg").length() > 0);

        // Delete mode on the colour list: removing row 1 and confirming leaves only Poppy, in the
        // database and on screen.
        list.findViewById(R.id.deleteButton).performClick();
        tap(colours, 1);
        confirm();
        assertEquals(Arrays.asList("Poppy"), paletteColourNames("Reds"));
        assertEquals(1, colours.getAdapter().getCount());

        list.finish();
        // In ACTION_FOR_RESULT form, picking a palette opens its colours, and tapping a colour
        // name finishes the palette screen with RESULT_OK and makes the colour active.
        FavouritesPalettesActivity forPaint = (FavouritesPalettesActivity) host.start(
                new Intent(app(), FavouritesPalettesActivity.class).setAction("ACTION_FOR_RESULT"));
        tap((ListView) forPaint.findViewById(R.id.favourites_palettes_list_view), 0);
        PalleteColorListActivity pick = host.runUntilOnTop(PalleteColorListActivity.class, 5000);
        ListView pickColours = pick.findViewById(R.id.palettes_color_list_view);
        pickColours.getAdapter().getView(0, null, pickColours).findViewById(R.id.colorNameTextView).performClick();
        assertTrue(host.runUntil(forPaint::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(forPaint).getResultCode());
        assertEquals("Poppy", CommonUtils.getActiveColor(app()).color_name);

        // With key_select_pallete set, a tap finishes the screen and returns the Integer 1 as
        // key_selected_pallete for the remaining palette.
        FavouritesPalettesActivity select = (FavouritesPalettesActivity) host.start(
                new Intent(app(), FavouritesPalettesActivity.class).putExtra("key_select_pallete", true));
        tap((ListView) select.findViewById(R.id.favourites_palettes_list_view), 0);
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertEquals(Integer.valueOf(1), shadowOf(select).getResultIntent().getSerializableExtra("key_selected_pallete"));
    }

    @Test
    public void allColoursInfoItemShowsTheHelpPageOfTheGridOrOfTheSearchResults() {
        AndroidHost host = AppTestSupport.startBehindDemoCheck();
        AllColorsActivity all = fromMenu(host, R.id.menu_item_color_all, AllColorsActivity.class);
        assertHelpPage(host, all, R.string.all_colors_info_title, "all_colors");
        // 600 ms pass before the search item is used.
        host.passTime(600);
        shadowOf(all).clickMenuItem(R.id.search);
        EditText search = all.findViewById(R.id.searchEditText);
        search.setText("Sea");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(host.runUntil(() -> all.findViewById(R.id.search_result_color_grid).getVisibility() == View.VISIBLE, 5000));
        // With results shown, the same info item opens the result screen's help page instead.
        assertHelpPage(host, all, R.string.search_result_info_title, "search_by_color_result");
    }

    /** Picks the screen's info item: its help page shows over the screen with its title, and closes. */
    private static void assertHelpPage(AndroidHost host, Activity screen, int title, String page) {
        // The help page is laid into the screen's own views, so its title and web view are found
        // on the screen and the title is gone once closed.
        shadowOf(screen).clickMenuItem(R.id.info);
        host.passTime(100);
        TextView shownTitle = screen.findViewById(R.id.info_dialog_title_view);
        assertNotNull(host.describe(), shownTitle);
        assertEquals(app().getString(title), shownTitle.getText().toString());
        WebView help = screen.findViewById(R.id.help_info_web_view);
        // The loaded URL is the help_content_path string followed by the page name and .html, for
        // example ending in all_colors.html.
        assertEquals(app().getString(R.string.help_content_path) + page + ".html", shadowOf(help).getLastLoadedUrl());
        screen.findViewById(R.id.dialog_close_btn_view).performClick();
        host.passTime(100);
        assertEquals(null, screen.findViewById(R.id.info_dialog_title_view));
    }

    /** Answers yes in the confirmation dialog on screen, the app's own or a plain alert. */
    private static void confirm() {
        // The latest dialog is taken as an AlertDialog; when it has no dialog_positive_btn, the
        // standard positive button is used.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View own = dialog.findViewById(R.id.dialog_positive_btn);
        (own != null ? own : dialog.getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        // Idling the main looper runs the work posted by the click before the caller's next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the app until it starts an activity; gives that intent without following it. */
    private static Intent awaitStarted(AndroidHost host) {
        // Polls every 20 ms, idling the main looper each time, for at most 10 s of wall time; an
        // interrupt fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(app()).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        Intent started = shadowOf(app()).peekNextStartedActivity();
        assertNotNull(host.describe(), started);
        // After the intent appears, the host runs 100 ms more before the intent is returned.
        host.runUntil(() -> false, 100);
        return started;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The colour names kept in the named palette, in the order they were added. */
    private static List<String> paletteColourNames(String palette) {
        // Opens a readable database through ClientDBHelper and joins colours to palettes on
        // palette_id; an unknown name gives an empty list, and two palettes of the same name would
        // mix their colours.
        List<String> names = new ArrayList<>();
        try (SQLiteDatabase db = new ClientDBHelper(app()).getReadableDatabase();
             Cursor cursor = db.rawQuery("SELECT color.color_name FROM color JOIN palette ON color.palette_id = palette._id"
                     + " WHERE palette.name = ? ORDER BY color._id", new String[]{palette})) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }

    /** Taps the fan of the pager's current fandeck where the stripe at that angle lies; gives the opened stripe. */
    private static LinearLayout tapStripe(AndroidHost host, ViewPager pager, double angle) {
        // The page of the pager's current item, from the adapter's fandeckViews list.
        View page = ((MyPagerAdapter) pager.getAdapter()).fandeckViews.get(pager.getCurrentItem()).getView();
        View fan = page.findViewById(R.id.frame);
        // The radius is 100 dp in pixels; the point lies at angle degrees from the left of the
        // fan's centre, moved 90 px right. At 60 degrees and density 1, x = -50 + 90 + width / 2
        // and y = height / 2 - 86.6.
        float radius = 100 * fan.getResources().getDisplayMetrics().density;
        float x = (float) (-radius * Math.cos(Math.toRadians(angle))) + 90 + fan.getWidth() / 2f;
        float y = (float) (-radius * Math.sin(Math.toRadians(angle))) + fan.getHeight() / 2f;
        // A down and an up 50 ms later at the same point make a tap; 500 ms then pass before the
        // stripe view is read.
        fan.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        fan.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        host.passTime(500);
        return page.findViewById(R.id.fandeck_implementation_stripe_view);
    }

    /**
     * Clicks the first position whose item id equals id, with a fresh row view; fails the test if
     * no position has it.
     */
    private static void tapItem(AdapterView<?> list, long id) {
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if (adapter.getItemId(position) == id) {
                list.performItemClick(adapter.getView(position, null, list), position, id);
                return;
            }
        }
        throw new AssertionError("no item " + id);
    }
}
