/*
 * Walks the paint calculator under Robolectric with the test backend rule. The first test goes
 * from the dashboard menu through the where, what and measurement fragments to a product, a
 * recommendation in litres and the store locator. Each step waits for the newest fragment of a
 * type to have a view before it touches it. Measurement inputs live in child fragments of
 * MeasurementCalculatorFragment, so they are found through its child fragment manager. The second
 * test shows how CalculatorRecommendationFragment rounds a volume up to a pack size.
 */
package com.evvotec.android.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evvotec.android.AppTestSupport;
import com.evvotec.android.R;
import com.evvotec.android.screens.activities.DashboardActivity;
import com.evvotec.android.screens.activities.PaintCalculatorActivity;
import com.evvotec.android.screens.activities.StoreLocatorActivity;
import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.screens.paintCalculator.CalculatorRecommendationFragment;
import com.evvotec.android.screens.paintCalculator.CoatsCalculatorFragment;
import com.evvotec.android.screens.paintCalculator.DoorsWindowCalculatorFragment;
import com.evvotec.android.screens.paintCalculator.ItemCalculatorFragment;
import com.evvotec.android.screens.paintCalculator.MeasurementCalculatorFragment;
import com.evvotec.android.screens.paintCalculator.SelectProductFragment;
import com.evvotec.android.screens.paintCalculator.WhatPaintCalculatorFragment;
import com.evvotec.android.screens.paintCalculator.WherePaintCalculatorFragment;

import com.evvotec.android.webservice.responseBean.calculator.Product;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.host.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class PaintCalculatorTest {

    @Rule
    public final AppTestSupport.Backend server = new AppTestSupport.Backend();

    @Test
    public void wallsInInchesLessDoorsAndWindowsInTwoCoatsGiveTheNextPackAndAStore() {
        AndroidHost host = AppTestSupport.startBehindDemoCheck();
        BaseActivity dashboard = AppTestSupport.open(host, DashboardActivity.class, null);
        dashboard.getMenu().onMenuItemClick(R.id.menu_item_paint_calculator);
        PaintCalculatorActivity calculator = host.runUntilOnTop(PaintCalculatorActivity.class, 5000);
        FragmentManager fm = calculator.getSupportFragmentManager();

        // Each list step finds its row by the text it shows, so row order does not matter.
        clickRow(host, find(host, fm, WherePaintCalculatorFragment.class), "Interior");
        clickRow(host, find(host, fm, WhatPaintCalculatorFragment.class), "Wall");
        MeasurementCalculatorFragment measurement = find(host, fm, MeasurementCalculatorFragment.class);
        FragmentManager tabs = measurement.getChildFragmentManager();
        // The item, openings and coats inputs are tabs held by the measurement fragment's child
        // fragment manager, not by the activity's.
        View items = find(host, tabs, ItemCalculatorFragment.class).requireView();
        ((android.widget.ToggleButton) items.findViewById(R.id.length_type_switcher)).setChecked(true);
        ((EditText) items.findViewById(R.id.item_width)).setText("150");
        ((EditText) items.findViewById(R.id.item_height)).setText("100");
        // The add button names the item picked in the previous step.
        assertEquals("Add another Wall", ((TextView) items.findViewById(R.id.add_item_btn)).getText().toString());
        // Adding inserts a second input row, read below as child 1 of the item layout.
        items.findViewById(R.id.add_item_btn).performClick();
        View second = ((android.view.ViewGroup) items.findViewById(R.id.calculate_item_layout)).getChildAt(1);
        ((EditText) second.findViewById(R.id.item_width)).setText("50");
        ((EditText) second.findViewById(R.id.item_height)).setText("100");
        // Selecting position 2 in the window, door and coats spinners gives one window, one door
        // and two coats, as traced in the comment below.
        View openings = find(host, tabs, DoorsWindowCalculatorFragment.class).requireView();
        ((Spinner) openings.findViewById(R.id.windows_spinner)).setSelection(2);
        ((Spinner) openings.findViewById(R.id.doors_spinner)).setSelection(2);
        ((Spinner) find(host, tabs, CoatsCalculatorFragment.class).requireView().findViewById(R.id.coats_spinner)).setSelection(2);
        // 200 x 100 inch = 12.9032 m2, less a window (1 m2) and a door (2 m2), twice over 10 m2/l = 1.98 -> 2.0 l -> 2.5 l pack
        measurement.requireView().findViewById(R.id.calculate_btn).performClick();

        AdapterView<?> products = find(host, fm, SelectProductFragment.class).requireView().findViewById(R.id.products_grid);
        // The product grid fills asynchronously, so its first child is waited for.
        host.runUntil(() -> products.getChildCount() > 0, 3000);
        // Only one product matches the interior wall choice.
        assertEquals(1, products.getAdapter().getCount());
        products.performItemClick(products.getChildAt(0), 0, 0);
        View result = find(host, fm, CalculatorRecommendationFragment.class).requireView();
        assertEquals("Silk Matt", ((TextView) result.findViewById(R.id.product_name)).getText().toString());
        // The needed 1.98 l rounds up to 2.0 l, which the 2.5 l pack is the first to hold.
        assertEquals("2.5 " + calculator.getString(R.string.liters), ((TextView) result.findViewById(R.id.result_in_liters)).getText().toString());

        result.findViewById(R.id.find_in_store_btn).performClick();
        StoreLocatorActivity stores = host.runUntilOnTop(StoreLocatorActivity.class, 5000);
        assertNotNull(host.describe(), stores);
        // The chosen product's id, 11, is passed on to the store locator as the productid extra.
        assertEquals(11, stores.getIntent().getIntExtra("productid", -1));
    }

    @Test
    public void theVolumeIsRoundedUpToThePackThatHoldsIt() {
        AndroidHost host = AppTestSupport.startBehindDemoCheck();
        PaintCalculatorActivity calculator = AppTestSupport.open(host, PaintCalculatorActivity.class, null);
        // The product is built by hand with packs of 1, 2.5 and 5 litres, so rounding is tested
        // without the backend.
        Product product = new Product();
        product.setName("Silk Matt");
        product.setImageUrl(calculator.getString(R.string.api_calls_base_url));
        product.setPackSize(List.of(1f, 2.5f, 5f));
        String litres = " " + calculator.getString(R.string.liters);
        List<String> shown = new ArrayList<>();
        // 0 stays 0, 0.3 rises to the 1 l pack, 2.5 matches a pack exactly, 2.6 rises to 5, and
        // 7.2 is above every pack and is shown as it is.
        for (float volume : new float[] {0f, 0.3f, 2.5f, 2.6f, 7.2f}) {
            CalculatorRecommendationFragment result = CalculatorRecommendationFragment.create(calculator, product, volume);
            // commitNow makes the fragment's view exist before it is read on the next line.
            calculator.getSupportFragmentManager().beginTransaction().add(R.id.base_activity_layout_root, result).commitNow();
            shown.add(((TextView) result.requireView().findViewById(R.id.result_in_liters)).getText().toString());
        }
        assertEquals(List.of("0" + litres, "1" + litres, "2.5" + litres, "5" + litres, "7.2" + litres), shown);
    }

    /**
     * Waits up to 5 s for the newest fragment of the type to have a view. If it never appears,
     * fails with the host's description of the screen.
     */
    private static <T extends Fragment> T find(AndroidHost host, FragmentManager fm, Class<T> type) {
        host.runUntil(() -> last(fm, type) != null && last(fm, type).getView() != null, 5000);
        T fragment = last(fm, type);
        assertNotNull(type.getSimpleName() + " " + host.describe(), fragment);
        return fragment;
    }

    /**
     * Keeps the last match in getFragments order, so after a replace the newest fragment of the
     * type is returned. Returns null when none match.
     */
    private static <T extends Fragment> T last(FragmentManager fm, Class<T> type) {
        T found = null;
        for (Fragment fragment : fm.getFragments()) {
            if (type.isInstance(fragment)) {
                found = type.cast(fragment);
            }
        }
        return found;
    }

    /**
     * Waits for the list to have rows, then clicks the first row whose view tree shows the name,
     * passing its index as both position and id. Fails with a description of the screen when no
     * row shows it.
     */
    private static void clickRow(AndroidHost host, Fragment fragment, String name) {
        AdapterView<?> list = fragment.requireView().findViewById(R.id.list_view);
        host.runUntil(() -> list.getChildCount() > 0, 3000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AndroidHostTexts.contains(list.getChildAt(i), name)) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + name + " in " + host.describe());
    }
}
