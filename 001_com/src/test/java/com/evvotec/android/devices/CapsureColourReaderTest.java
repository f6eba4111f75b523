/*
 * Tests the colour reader screen reached from favourites against StandInRm200, which is paired
 * with StandInRm200.pair and loaded with samples through store. setUp turns Bluetooth on with no
 * bonded devices. Each test then pairs and loads as it needs, starts the app past the demo check,
 * and goes from the dashboard menu through favourites and an info dialog to the reader.
 * FetchCapsureColorsService holds the device link and a list of client messengers; tests read its
 * private fields by reflection, and tearDown closes the link and joins its reader thread. Lists
 * are read through the adapter, and the tests poll host.runUntil because data arrives from the
 * service asynchronously.
 */
package com.evvotec.android.devices;

import static com.evvotec.android.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.database.Cursor;
import android.os.Looper;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.evvotec.android.AppTestSupport;
import com.evvotec.android.R;
import com.evvotec.android.capsure.CapsureCommonMethods;
import com.evvotec.android.database.client.ClientDBHelper;
import com.evvotec.android.screens.activities.CapsureDeviceColorSelectionActivity;
import com.evvotec.android.screens.activities.ColorInfoActivity;
import com.evvotec.android.screens.activities.DashboardActivity;
import com.evvotec.android.screens.activities.FavouritesPalettesActivity;
import com.evvotec.android.screens.activities.InfoDialogActivity;
import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.screens.common.BaseFragment;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.services.FetchCapsureColorsService;
import com.fendador.bluetooth.capsuredevice.StandInRm200;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.host.AndroidHost;
import stubs.server.BackendServer;

/** The colour reader screen against the stand-in RM200, as the favourites screen's device button opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInRm200.ShadowRm200Device.class)
public class CapsureColourReaderTest {

    // colour texts the device stores: two name catalogue colours, one names none
    private static final StandInRm200.Sample HARBOUR = new StandInRm200.Sample("Interior Classics", "Harbour", "2", "B", "1", 0x5484B2, 0x5484B2);
    private static final StandInRm200.Sample CHALK = new StandInRm200.Sample("Interior Classics", "Chalk", "1", "A", "2", 0xF4F1E8, 0xF4F1E8);
    private static final StandInRm200.Sample DEEP_SEA = new StandInRm200.Sample("Interior Classics", "Deep Sea", "2", "B", "3", 0x1E4878, 0x1E4878);
    /**
     * UNKNOWN names no catalogue colour; the tests expect it to be left out of the list and to
     * bring the some-colour-does-not-match alert.
     */
    private static final StandInRm200.Sample UNKNOWN = new StandInRm200.Sample("Other", "RAL 5010", "9", "C", "3", 0x103070, 0x0E2D6E);

    private BackendServer server;
    /**
     * Stays null until a test starts the app, and tearDown touches the service only when it is
     * set.
     */
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(BackendServer.DEFAULT_PORT, 0);
        // Bluetooth on with an empty bonded set is the default state, so a test gets no paired
        // device unless it calls pair.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.<BluetoothDevice>emptySet());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        if (host != null) {
            // as the end of the app's process does: the service's link to the device closes
            Object device = field(host.service(FetchCapsureColorsService.class), "capsureDevice");
            Thread reader = (Thread) field(device, "connectionThread");
            device.getClass().getMethod("close").invoke(device);
            if (reader != null) {
                // The 3 s limit on join keeps a reader thread that does not end from holding up
                // the run.
                reader.join(3000);
            }
        }
    }

    /**
     * Uses getDeclaredField on the object's own runtime class, so a field declared only in a
     * superclass throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** From the dashboard's menu to favourites, then its device button, past the start-up info. */
    private CapsureDeviceColorSelectionActivity openColourReader(String... newPalettes) {
        BaseActivity dashboard = AppTestSupport.open(host, DashboardActivity.class, null);
        dashboard.getMenu().onMenuItemClick(R.id.menu_item_favorites);
        FavouritesPalettesActivity favourites = host.runUntilOnTop(FavouritesPalettesActivity.class, 5000);
        // Each name is added as a new palette through the add-palette dialog, so the palette
        // chooser reached later lists it.
        for (String name : newPalettes) {
            favourites.findViewById(R.id.addPaletteButton).performClick();
            ((EditText) favourites.findViewById(R.id.paletteNameEditText)).setText(name);
            favourites.findViewById(R.id.doneNewPaletteButton).performClick();
        }
        ((BaseFragment) favourites.myMainFragment).btn_right4.performClick();
        InfoDialogActivity info = host.runUntilOnTop(InfoDialogActivity.class, 5000);
        assertNotNull(host.describe(), info);
        assertTrue(host.describe().contains(app().getString(R.string.capsure_screen_alert_title)));
        // The close button may be in the activity's own layout or in its latest Dialog, so
        // findInDialogs looks in both.
        View close = findInDialogs(info, R.id.dialog_close_btn_view);
        close.performClick();
        return host.runUntilOnTop(CapsureDeviceColorSelectionActivity.class, 5000);
    }

    private static View findInDialogs(Activity activity, int id) {
        // Searches the activity's view tree first, then falls back to the latest Dialog
        // Robolectric recorded.
        View view = activity.findViewById(id);
        if (view == null) {
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            view = dialog.findViewById(id);
        }
        return view;
    }

    /** The list as drawn: the main looper runs a frame, so its rows are laid out. */
    private static ListView list(Activity reader) {
        // Running the main looper for 50 ms lets layout happen, so getChildAt returns drawn rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return reader.findViewById(R.id.capsure_color_selection_lv);
    }

    private static List<String> listed(Activity reader) {
        // Reads the adapter's items rather than child views, so no layout pass is needed and rows
        // off screen are counted too.
        ListView list = reader.findViewById(R.id.capsure_color_selection_lv);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((ColorPicker) list.getAdapter().getItem(i)).color_name);
        }
        return names;
    }

    private boolean shows(int text) {
        String wanted = app().getString(text);
        // Polls the host's description of the screen for up to 5 s and returns false on timeout;
        // callers assert on it with the description as the message.
        return host.runUntil(() -> host.describe().contains(wanted), 5000);
    }

    /** The user closes the alert on top of the screen. */
    private void closeAlert(Activity activity) {
        activity.findViewById(R.id.message_box_item_delete_iv).performClick();
        // The condition never holds, so this runs the app for 200 ms, letting the alert's close
        // take effect before the next step.
        host.runUntil(() -> false, 200);
    }

    @Test
    public void readerListsTheDeviceHistoryMatchedToTheCatalogueAndShowsTheServiceErrors() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host = AppTestSupport.startBehindDemoCheck();
        CapsureDeviceColorSelectionActivity reader = openColourReader();
        // told on opening, and again on a reload (the alert closes by itself after 3 s)
        View reload = ((BaseFragment) reader.myMainFragment).btn_right3;
        reload.performClick();
        assertTrue(host.describe(), shows(R.string.alert_capsure_bluetooth_off));
        closeAlert(reader);

        // Bluetooth on, but no reader paired: the reload button reconnects
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        reload.performClick();
        assertTrue(host.describe(), shows(R.string.alert_capsure_could_not_find_a_paired_device));
        closeAlert(reader);

        // paired with nothing stored: no colour found
        StandInRm200 rm200 = StandInRm200.pair("RM200-0042");
        reload.performClick();
        assertTrue(host.describe(), shows(R.string.alert_capsure_no_color_found));
        closeAlert(reader);

        // Stored as UNKNOWN, CHALK, HARBOUR; the list must show Harbour then Chalk, newest first,
        // with UNKNOWN left out.
        rm200.store(UNKNOWN, (byte) 1);
        rm200.store(CHALK, (byte) 1);
        rm200.store(HARBOUR, (byte) 1);
        reload.performClick();
        assertTrue(host.describe(), shows(R.string.alert_capsure_some_color_does_not_match));
        assertEquals(List.of("Harbour", "Chalk"), listed(reader));
        // IC-201 is the catalogue code of Harbour, so the screen must show the matched catalogue
        // colour's code.
        assertTrue(host.describe().contains("IC-201"));
    }

    @Test
    public void readColoursAreReloadedAddedToAPaletteOpenedAndDeletedOnTheDevice() throws Exception {
        StandInRm200 rm200 = StandInRm200.pair("RM200-0042");
        rm200.store(CHALK, (byte) 1);
        rm200.store(HARBOUR, (byte) 1);
        host = AppTestSupport.startBehindDemoCheck();
        CapsureDeviceColorSelectionActivity reader = openColourReader("Walls");
        // The wait's result is not asserted; the assertEquals after it reports the actual list if
        // the wait timed out.
        host.runUntil(() -> listed(reader).size() == 2, 5000);
        assertEquals(List.of("Harbour", "Chalk"), listed(reader));

        // A third sample stored on the device appears at the top after the reload button is
        // pressed.
        rm200.store(DEEP_SEA, (byte) 1);
        ((BaseFragment) reader.myMainFragment).btn_right3.performClick();
        host.runUntil(() -> listed(reader).size() == 3, 5000);
        assertEquals(List.of("Deep Sea", "Harbour", "Chalk"), listed(reader));

        // select two rows and add them to the palette chosen on the favourites screen
        ListView list = list(reader);
        // Rows 0 and 2 are Deep Sea and Chalk; btn_right2 then opens the palette chooser, whose
        // first row is expected to be the Walls palette made on the way in.
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(2), 2, 2);
        ((BaseFragment) reader.myMainFragment).btn_right2.performClick();
        FavouritesPalettesActivity chooser = host.runUntilOnTop(FavouritesPalettesActivity.class, 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        ListView palettes = chooser.findViewById(R.id.favourites_palettes_list_view);
        palettes.performItemClick(palettes.getChildAt(0), 0, 0);
        host.runUntilOnTop(CapsureDeviceColorSelectionActivity.class, 5000);
        assertTrue(host.runUntil(() -> paletteColours("Walls").size() == 2, 5000));
        // paletteColours orders by _id, so the colours appear in the order they were added: Deep
        // Sea IC-202, then Chalk IC-101.
        assertEquals(List.of("Deep Sea IC-202", "Chalk IC-101"), paletteColours("Walls"));

        // the swatch opens the colour's info
        list(reader).getChildAt(1).findViewById(R.id.search_by_colour_selected_color_view).performClick();
        ColorInfoActivity info = host.runUntilOnTop(ColorInfoActivity.class, 5000);
        assertTrue(host.describe(), host.describe().contains("Harbour"));
        info.onBackPressed();
        host.runUntilOnTop(CapsureDeviceColorSelectionActivity.class, 5000);

        // delete Harbour after the confirm: the list follows
        list(reader).getChildAt(1).findViewById(R.id.search_by_colour_delete_iv).performClick();
        assertEquals(app().getString(R.string.alert_capsure_sure_want_to_delete), AppTestSupport.dialogMessage());
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_btn).performClick();
        assertTrue(host.runUntil(() -> listed(reader).equals(List.of("Deep Sea", "Chalk")), 5000));

        // leaving the screen takes its messenger off the service
        List<?> clients = (List<?>) field(host.service(FetchCapsureColorsService.class), "mClients");
        reader.finish();
        assertTrue(host.runUntil(clients::isEmpty, 5000));
    }

    /**
     * Reads a palette's colours straight from the client database, joined on palette name, as
     * "name code" strings in _id order.
     */
    private List<String> paletteColours(String palette) {
        SQLiteDatabase db = new ClientDBHelper(app()).getReadableDatabase();
        List<String> colours = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT c.color_name, c.color_code FROM color c JOIN palette p ON c.palette_id = p._id"
                + " WHERE p.name = ? ORDER BY c._id", new String[] {palette})) {
            while (c.moveToNext()) {
                colours.add(c.getString(0) + " " + c.getString(1));
            }
        }
        return colours;
    }

    @Test
    public void aMeasurementTakenOnTheDeviceReachesTheOpenScreen() throws Exception {
        StandInRm200 rm200 = StandInRm200.pair("RM200-0042");
        rm200.store(CHALK, (byte) 1);
        host = AppTestSupport.startBehindDemoCheck();
        CapsureDeviceColorSelectionActivity reader = openColourReader();
        host.runUntil(() -> listed(reader).size() == 1, 5000);

        // placeOn followed by pressMeasureButton has the device take a new reading, which must
        // reach the open screen without a reload and go to the top of the list.
        rm200.placeOn(DEEP_SEA);
        rm200.pressMeasureButton();
        assertTrue(host.runUntil(() -> listed(reader).equals(List.of("Deep Sea", "Chalk")), 5000));

        // an unmatched colour is the device's record 0 now: the list starts anew, its rows one index on
        rm200.placeOn(UNKNOWN);
        rm200.pressMeasureButton();
        // Both conditions must hold in the same poll: the names stay the same while the top row's
        // device index has moved to 1.
        assertTrue(host.runUntil(() -> listed(reader).equals(List.of("Deep Sea", "Chalk"))
                && ((ColorPicker) list(reader).getItemAtPosition(0)).capsureDeviceIndexId == 1, 5000));

        // as Android does once the last screen unbinds: the service ends, and its link and listener with it
        FetchCapsureColorsService service = host.service(FetchCapsureColorsService.class);
        // The device and its link thread are read before onDestroy, so the test can join the
        // thread and then check that the socket and listener fields were cleared.
        Object device = field(service, "capsureDevice");
        Thread link = (Thread) field(device, "connectionThread");
        service.onDestroy();
        link.join(3000);
        assertNull(field(device, "bluetoothSocket"));
        assertNull(field(device, "capsureMeasurementListener"));
    }

    @Test
    public void deviceColourTextsAreMatchedToTheCatalogueByName() {
        host = AppTestSupport.startBehindDemoCheck();
        // a part of a name matches; of several, the one of lowest rgb
        assertEquals("Deep Sea", CapsureCommonMethods.findMatchingColor(host.top(), "e").color_name);
    }
}
