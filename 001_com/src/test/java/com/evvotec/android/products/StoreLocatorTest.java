/*
 * Checks the store locator from three sides: an end-to-end run from the dashboard menu over a
 * faked GPS fix and geocoder, the XML handler that reads store lists, and the nearest-marker
 * helper in MapUtils. The end-to-end test reads the map through the fragment's controller and
 * compares markers as title@alpha strings from titles(), so a store dimmed by a product filter
 * shows up as 0.33 instead of 1.0. The nested SearchGeocoder shadow answers searches from a static
 * list that the test assigns before each search. Small private helpers find product rows and
 * markers by their visible text and fail the test when none matches.
 */
package com.evvotec.android.products;

import static com.evvotec.android.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import android.location.Location;
import android.location.LocationManager;

import com.evvotec.android.AppTestSupport;
import com.evvotec.android.R;
import com.evvotec.android.screens.activities.DashboardActivity;
import com.evvotec.android.screens.activities.StoreLocatorActivity;
import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.screens.store.StoreLocatorController;
import com.evvotec.android.screens.store.StoreLocatorFragment;
import com.google.android.gms.maps.GoogleMap;
import com.evvotec.android.utils.MapUtils;
import com.evvotec.android.webservice.StoreLocationsParser;
import com.evvotec.android.webservice.responseBean.Store;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.StringReader;
import java.time.Duration;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import java.util.ArrayList;
import java.util.List;

import stubs.host.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class StoreLocatorTest {

    /**
     * JUnit rule giving each test method the backend; the field must be public for JUnit to accept
     * it.
     */
    @Rule
    public final AppTestSupport.Backend server = new AppTestSupport.Backend();

    /**
     * The device's geocoder for the app's blocking search call, which Robolectric's geocoder shadow
     * leaves to the platform service (it answers only the listener form).
     */
    @Implements(Geocoder.class)
    public static class SearchGeocoder {
        /**
         * Empty until a test assigns it; shared by every shadow instance, so the latest assignment
         * is what the next search sees.
         */
        static List<Address> found = List.of();

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Returns at most max addresses from the front of found: asking for 5 from a
            // one-address list gives that one address, and max 0 or an empty list gives an empty
            // result.
            return found.subList(0, Math.min(max, found.size()));
        }
    }

    @Test
    @Config(shadows = SearchGeocoder.class)
    public void storesAroundTheCurrentLocationOpenTheirDialog() {
        AndroidHost host = AppTestSupport.startBehindDemoCheck();
        // Location permission, an enabled GPS provider and a last known fix at 52.0, 5.3 give the
        // locator a current position without any live location update.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.0);
        here.setLongitude(5.3);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        BaseActivity dashboard = AppTestSupport.open(host, DashboardActivity.class, null);
        // Opens the locator the way a user would, through the dashboard's find-store menu item.
        dashboard.getMenu().onMenuItemClick(R.id.menu_item_find_store);
        StoreLocatorActivity locator = host.runUntilOnTop(StoreLocatorActivity.class, 5000);
        // The locator's fragment is taken as the first one its support fragment manager holds.
        StoreLocatorFragment fragment = (StoreLocatorFragment) locator.getSupportFragmentManager().getFragments().get(0);
        StoreLocatorController controller = fragment.storeLocatorController;
        // Waits up to 10 s for the map to exist and hold three markers, the two nearby stores and
        // the device's own; on timeout the message is host.describe().
        assertTrue(host.describe(), host.runUntil(() -> controller.mMap != null && titles(controller.mMap).size() == 3, 10000));
        assertEquals(List.of("Colour House Amsterdam@1.0", "Paint Point Utrecht@1.0", "Your location@1.0"), titles(controller.mMap));
        // the camera moves from the current location to span it and the nearest store, Utrecht (52.09, 5.12)
        host.runUntil(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); return false; }, 800);
        // Expected camera centre is the midpoint of the fix and Utrecht: (52.0 + 52.09) / 2 =
        // 52.045 and (5.3 + 5.12) / 2 = 5.21, each within 0.01.
        assertEquals(52.045, controller.mMap.getCameraPosition().target.latitude, 0.01);
        assertEquals(5.21, controller.mMap.getCameraPosition().target.longitude, 0.01);

        // clickMarker on the map fires the app's marker listener; the store dialog then appears as
        // a fragment tagged StoreDialog.
        controller.mMap.clickMarker(marker(controller.mMap, "Colour House Amsterdam"));
        host.runUntil(() -> locator.getSupportFragmentManager().findFragmentByTag("StoreDialog") != null, 3000);
        String shown = host.describe();
        // The dialog's street, phone number and web address must all appear in the host's
        // description of the screen.
        assertTrue(shown, shown.contains("Damrak 12") && shown.contains("+31 20 000 0001")
                && shown.contains("https://amsterdam.shop.localhost"));
        View dialog = ((DialogFragment) locator.getSupportFragmentManager().findFragmentByTag("StoreDialog")).requireView();
        dialog.findViewById(R.id.store_dialog_direction_btn_view).performClick();
        String directions = shadowOf(app()).getNextStartedActivity().getDataString();
        // The directions intent is a maps URL with the store's coordinates as daddr; the regex
        // allows extra digits after 52.3702 and 4.895, so float formatting can vary.
        assertTrue(directions, directions.matches("https://maps\\.google\\.com/maps\\?f=d&daddr=52\\.3702\\d*,4\\.895\\d*"));
        dialog.findViewById(R.id.store_phone).performClick();
        // Tapping the phone first asks for confirmation; the dial intent starts only after the
        // dialog's positive button.
        host.runUntil(() -> app().getString(R.string.do_you_want_call).equals(AppTestSupport.dialogMessage()), 2000);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_btn).performClick();
        Intent dial = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number goes into the tel: URI unchanged, spaces included.
        assertEquals("tel:+31 20 000 0001", dial.getDataString());

        // product filter: Ceiling White (12) only in Amsterdam, Utrecht dimmed
        ((DialogFragment) locator.getSupportFragmentManager().findFragmentByTag("StoreDialog")).dismiss();
        // clickProduct taps the product row whose name text is exactly Ceiling White.
        clickProduct(fragment, "Ceiling White");
        // Waits up to 10 s for the filter to reach the map: Utrecht at alpha 0.33, while Amsterdam
        // keeps 1.0.
        assertTrue(titles(controller.mMap) + host.describe(), host.runUntil(() -> titles(controller.mMap).contains("Paint Point Utrecht@0.33"), 10000));
        assertTrue(titles(controller.mMap).contains("Colour House Amsterdam@1.0"));
        // the dimmed store tapped twice stays one marker, and dimmed again once another is chosen
        for (String store : List.of("Paint Point Utrecht", "Paint Point Utrecht", "Colour House Amsterdam")) {
            // Each pass opens the store's dialog, dismisses it and waits until the tag is gone, so
            // the next tap never starts with a dialog still showing.
            controller.mMap.clickMarker(marker(controller.mMap, store));
            host.runUntil(() -> locator.getSupportFragmentManager().findFragmentByTag("StoreDialog") != null, 3000);
            ((DialogFragment) locator.getSupportFragmentManager().findFragmentByTag("StoreDialog")).dismiss();
            host.runUntil(() -> locator.getSupportFragmentManager().findFragmentByTag("StoreDialog") == null, 3000);
        }
        // The device marker is dropped and the rest sorted, so exactly these two store markers
        // must remain: none duplicated, and Utrecht back at 0.33.
        assertEquals(List.of("Colour House Amsterdam@1.0", "Paint Point Utrecht@0.33"), titles(controller.mMap).stream()
                .filter(t -> !t.startsWith("Your location")).sorted().collect(java.util.stream.Collectors.toList()));

        // a search moves the box: Brussels' store only
        Address brussels = new Address(Locale.getDefault());
        brussels.setLatitude(50.85);
        brussels.setLongitude(4.35);
        // Assigned before the search, since the shadow's getFromLocationName reads found on every
        // call.
        SearchGeocoder.found = List.of(brussels);
        // The product filter is cleared first, so the store found next shows at full alpha.
        fragment.clearFilter.performClick();
        EditText search = fragment.mRoot.findViewById(R.id.search_store_edit_text);
        search.setText("Brussels");
        // IME_ACTION_SEARCH on the edit text starts the search as the keyboard's search key would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(host.describe(), host.runUntil(() -> titles(controller.mMap).contains("Couleurs Bruxelles@1.0"), 10000));
        // After the box moves to Brussels, Utrecht no longer shows at full alpha.
        assertFalse(titles(controller.mMap).toString(), titles(controller.mMap).contains("Paint Point Utrecht@1.0"));
        // its store, without a phone number: no earlier selection comes back, and no call row shows
        controller.mMap.clickMarker(marker(controller.mMap, "Couleurs Bruxelles"));
        host.runUntil(() -> locator.getSupportFragmentManager().findFragmentByTag("StoreDialog") != null, 3000);
        // While the Brussels dialog is open, no Amsterdam marker is on the map.
        assertFalse(titles(controller.mMap).toString(), titles(controller.mMap).toString().contains("Amsterdam"));
        assertEquals(View.GONE, ((DialogFragment) locator.getSupportFragmentManager().findFragmentByTag("StoreDialog"))
                .requireView().findViewById(R.id.store_phone).getVisibility());
        // a second search runs as well: Amsterdam's store comes back
        ((DialogFragment) locator.getSupportFragmentManager().findFragmentByTag("StoreDialog")).dismiss();
        Address amsterdam = new Address(Locale.getDefault());
        amsterdam.setLatitude(52.37);
        amsterdam.setLongitude(4.895);
        SearchGeocoder.found = List.of(amsterdam);
        // Only the geocoder answer and the text change; the filter stays cleared from before.
        search.setText("Amsterdam");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(titles(controller.mMap).toString(), host.runUntil(() -> titles(controller.mMap).contains("Colour House Amsterdam@1.0"), 10000));
    }

    @Test
    public void storesXmlIsReadAndBrokenXmlFails() throws Exception {
        // Two location elements: the first carries every field the test reads, the second only
        // coordinates and a company name.
        StoreLocationsParser good = parse("<locations><location><lat>52.37</lat><long>4.89</long>"
                + "<companyname>Shop</companyname><city>Amsterdam</city><phone>+31 1</phone>"
                + "<isProductAvailable>false</isProductAvailable></location>"
                + "<location><lat>51.9</lat><long>4.4</long><companyname>Two</companyname></location></locations>");
        // A list of locations makes getResult true, and both locations become stores in document
        // order.
        assertTrue(good.getResult());
        assertEquals(2, good.getStores().size());
        Store shop = good.getStores().get(0);
        // The fields are joined into one string so a single assertion covers name, city, phone,
        // availability and both coordinates; the doubles print as 52.37 and 4.89.
        assertEquals("Shop|Amsterdam|+31 1|false|52.37|4.89", shop.getCompanyName() + "|" + shop.getCity() + "|"
                + shop.getPhone() + "|" + shop.getIsProductAvailable() + "|" + shop.getLatitude() + "|" + shop.getLongitude());
        // A document holding only result false makes getResult false.
        assertFalse(parse("<result>false</result>").getResult());
        // A non-numeric lat comes out of the parse as NumberFormatException, so coordinates are
        // converted while the document is read.
        assertThrows(NumberFormatException.class, () -> parse("<locations><location><lat>north</lat></location></locations>"));
        // An unclosed document is rejected by the SAX reader itself with SAXException.
        assertThrows(SAXException.class, () -> parse("<locations><location><lat>52.1</lat>"));
    }

    @Test
    public void theNearestMarkerIsChosenByDistance() {
        List<Marker> markers = new ArrayList<>();
        // Markers are built directly around a shared list and then added to it, so no map is
        // involved.
        Marker amsterdam = new Marker(new MarkerOptions().position(new LatLng(52.37, 4.89)), markers);
        Marker utrecht = new Marker(new MarkerOptions().position(new LatLng(52.09, 5.12)), markers);
        Marker brussels = new Marker(new MarkerOptions().position(new LatLng(50.85, 4.35)), markers);
        markers.addAll(List.of(amsterdam, utrecht, brussels));
        // From (52.0, 5.3) Utrecht at (52.09, 5.12) is closest; from (51.0, 3.0) Brussels at
        // (50.85, 4.35) beats Amsterdam; an empty list gives null.
        assertSame(utrecht, MapUtils.getNearestMarker(markers, new LatLng(52.0, 5.3)));
        assertSame(brussels, MapUtils.getNearestMarker(markers, new LatLng(51.0, 3.0)));
        assertNull(MapUtils.getNearestMarker(new ArrayList<>(), new LatLng(52.0, 5.3)));
    }

    /**
     * Runs the handler over the string with a SAX reader from the platform's factory and returns
     * the handler holding what it read; parse errors reach the caller.
     */
    private static StoreLocationsParser parse(String xml) throws Exception {
        StoreLocationsParser handler = new StoreLocationsParser();
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml)));
        return handler;
    }

    /**
     * Scans the product rows in order and clicks the first whose name text equals name; fails the
     * test if none matches.
     */
    private static void clickProduct(StoreLocatorFragment fragment, String name) {
        for (int i = 0; i < fragment.linearLayoutProducts.getChildCount(); i++) {
            View row = fragment.linearLayoutProducts.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.textViewProductName)).getText().toString())) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no product " + name);
    }

    /**
     * Returns the first marker whose title equals title exactly; later markers with the same title
     * are not reached.
     */
    private static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle() + "@" + marker.getAlpha());
        }
        return titles;
    }
}
