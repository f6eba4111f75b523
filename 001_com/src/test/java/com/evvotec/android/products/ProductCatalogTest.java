/*
 * Walks the product catalog under Robolectric with the test backend rule. It opens the catalog
 * from the dashboard menu and checks the sticky-header grid's categories. It then opens a
 * product's detail screen and exercises share, calculate and find-in-store. Share asks for storage
 * permission first and, once it is granted, starts a chooser around a send intent that carries a
 * stream. Helper methods read a header's text and find a grid cell by the ProductDetail in its
 * tag.
 */
package com.evvotec.android.products;

import static com.evvotec.android.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.evvotec.android.AppTestSupport;
import com.evvotec.android.R;
import com.evvotec.android.screens.activities.DashboardActivity;
import com.evvotec.android.screens.activities.PaintCalculatorActivity;
import com.evvotec.android.screens.activities.ProductCatalogActivity;
import com.evvotec.android.screens.activities.ProductDetailActivity;
import com.evvotec.android.screens.activities.StoreLocatorActivity;
import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.webservice.responseBean.productCatalog.ProductDetail;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubs.host.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class ProductCatalogTest {

    @Rule
    public final AppTestSupport.Backend server = new AppTestSupport.Backend();

    @Test
    public void theGridByCategoryOpensAProductToShareCalculateAndFindInAStore() throws Exception {
        AndroidHost host = AppTestSupport.startBehindDemoCheck();
        BaseActivity dashboard = AppTestSupport.open(host, DashboardActivity.class, null);
        dashboard.getMenu().onMenuItemClick(R.id.menu_item_products);
        ProductCatalogActivity catalog = host.runUntilOnTop(ProductCatalogActivity.class, 5000);
        GridView grid = catalog.findViewById(R.id.products_grid);
        // The grid is filled from the backend, so this waits up to 10 s for a first cell.
        assertTrue(host.describe(), host.runUntil(() -> grid.getChildCount() > 0, 10000));
        String shown = host.describe();
        // The regex checks that the three names appear in this order in the screen description.
        assertTrue(shown, shown.matches(".*Silk Matt.*Ceiling White.*Facade Gloss.*"));
        // The grid's adapter is a wrapper, and the header counts come from the wrapped
        // sticky-header adapter.
        StickyGridHeadersBaseAdapter products = ((StickyGridHeadersBaseAdapterWrapper) grid.getAdapter()).getWrappedAdapter();
        assertEquals(2, products.getNumHeaders());
        // Two headers: Interior holds two products and Exterior holds one.
        assertEquals("Interior 2, Exterior 1", header(products, 0, grid) + " " + products.getCountForHeader(0) + ", "
                + header(products, 1, grid) + " " + products.getCountForHeader(1));

        View silk = cell(grid, "Silk Matt");
        // Child indexes count only visible cells, so the first visible position is added to get
        // the adapter position.
        grid.performItemClick(silk, grid.getFirstVisiblePosition() + grid.indexOfChild(silk), 0);
        ProductDetailActivity detail = host.runUntilOnTop(ProductDetailActivity.class, 5000);
        assertNotNull(host.describe(), detail);
        host.runUntil(() -> detail.findViewById(R.id.product_name) != null, 3000);
        assertEquals("Silk Matt", ((TextView) detail.findViewById(R.id.product_name)).getText().toString());
        assertEquals("Washable matt wall paint", ((TextView) detail.findViewById(R.id.product_description)).getText().toString());

        // share asks for storage first; once the user allows it the screenshot goes to the share chooser
        detail.findViewById(R.id.share_btn).performClick();
        // Tapping share requests permission rather than sharing at once, and
        // WRITE_EXTERNAL_STORAGE is the first permission asked.
        String[] asked = shadowOf(detail).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // a permission the manifest declares on this API, at a target (below 33) that lets the user grant it
        PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS);
        // The permission must be declared in the manifest, and the target SDK must be below 33,
        // for a grant to take effect.
        assertTrue(Arrays.asList(info.requestedPermissions).contains(asked[0]) && info.applicationInfo.targetSdkVersion < 33);
        // Clears the earlier started intent from the queue, so the next read returns the one
        // started after the grant.
        shadowOf(app()).getNextStartedActivity();
        shadowOf(app()).grantPermissions(asked);
        // The result is delivered by hand with request code 1, as the system would after the user
        // allows it.
        detail.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        // If no chooser started, the latest toast text explains why.
        assertNotNull(ShadowToast.getTextOfLatestToast(), chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The send intent must carry a stream.
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        detail.findViewById(R.id.calculate_btn).performClick();
        assertNotNull(host.runUntilOnTop(PaintCalculatorActivity.class, 5000));
        // Finishing the calculator returns to the detail screen so its find-in-store button can be
        // tapped.
        host.top().finish();
        host.runUntilOnTop(ProductDetailActivity.class, 3000);
        detail.findViewById(R.id.find_in_store_btn).performClick();
        StoreLocatorActivity stores = host.runUntilOnTop(StoreLocatorActivity.class, 5000);
        // The store locator receives the product's id and name as extras.
        assertEquals(11, stores.getIntent().getIntExtra("productid", -1));
        assertEquals("Silk Matt", stores.getIntent().getStringExtra("productname"));
    }

    /**
     * Builds a fresh header view, passing no view to reuse, and returns its text.
     */
    private static String header(StickyGridHeadersBaseAdapter products, int index, GridView grid) {
        return ((TextView) products.getHeaderView(index, null, grid)).getText().toString();
    }

    /**
     * Fails when no visible cell's tag is a ProductDetail with that name.
     */
    private static View cell(GridView grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            Object tag = grid.getChildAt(i).getTag();
            if (tag instanceof ProductDetail && name.equals(((ProductDetail) tag).getName())) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no cell " + name);
    }
}
