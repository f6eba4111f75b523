/*
 * Expandable list that serves as the app's navigation menu. It installs its own MenuAdapter and
 * sends both group and child clicks to onMenuItemClick, using the item id the adapter reports,
 * which is the menu resource id. onMenuItemClick maps that id to an Intent for a target screen, a
 * browser launch or nothing, then starts it with shared extras. The view's context must be an
 * Activity. While the host is a PaintActivity that still needs to share its image, a click only
 * opens the share dialog and stores the id for getLastClickedMenuItem.
 */
package com.evvotec.android.screens.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.nixutility.NixColorMatchActivity;
import com.evvotec.android.screens.activities.AllColorsActivity;
import com.evvotec.android.screens.activities.ContactActivity;
import com.evvotec.android.screens.activities.DashboardActivity;
import com.evvotec.android.screens.activities.FavouritesPalettesActivity;
import com.evvotec.android.screens.activities.InspirationPicturesActivity;
import com.evvotec.android.screens.activities.PaintActivity;
import com.evvotec.android.screens.activities.PaintCalculatorActivity;
import com.evvotec.android.screens.activities.PinpointDominantActivity;
import com.evvotec.android.screens.activities.ProductCatalogActivity;
import com.evvotec.android.screens.activities.SearchByFandeckActivity;
import com.evvotec.android.screens.activities.SplashActivity;
import com.evvotec.android.screens.activities.StoreLocatorActivity;
import com.evvotec.android.screens.activities.WebviewActivity;
import com.evvotec.android.utils.Intents;

public class Menu extends ExpandableListView implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

    /**
     * Id of the click held back by the paint screen's share dialog; 0 until such a click happens.
     */
    private long lastClickedMenuItem;

    private Activity activity;
    /**
     * The preferences object is fetched once per Menu, but the values in it are read again on
     * every click.
     */
    SharedPreferences prefs = WhiteLabelApplication.getSharedPreferences();

    public Menu(Context context) {
        super(context);
        init();
    }

    public Menu(Context context, AttributeSet attributes) {
        super(context, attributes);
        init();
    }

    public Menu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The cast throws if the view is inflated with a context that is not an Activity.
        activity = (Activity) getContext();

        setAdapter(new MenuAdapter(activity));
        setOnGroupClickListener(this);
        setOnChildClickListener(this);
    }

    public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long menuItemId) {
        onMenuItemClick(menuItemId);
        // Returning true consumes the click, so the list never toggles a group itself; group 0 is
        // kept open by the adapter.
        return true;
    }

    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long menuItemId) {
        onMenuItemClick(menuItemId);
        return true;
    }

    public void onMenuItemClick(long menuItemId) {
        if (activity instanceof PaintActivity) {
            final PaintActivity paintActivity = (PaintActivity) activity;
            // When a share is still pending, the click shows the dialog and records the id instead
            // of navigating.
            if (paintActivity.needShareImage()) {
                paintActivity.showShareImageDialog();
                lastClickedMenuItem = menuItemId;
                return;
            }
        }
        Intent intent = null;

        // The color selector group and its photo sub-item open the same screen.
        if (menuItemId == R.id.menu_item_color_photo || menuItemId == R.id.menu_item_color_selector) {
            intent = new Intent(activity, PinpointDominantActivity.class);
        } else if (menuItemId == R.id.menu_item_color_all) {
            intent = new Intent(activity, AllColorsActivity.class);
        } else if (menuItemId == R.id.menu_item_color_collections) {
            intent = new Intent(activity, SearchByFandeckActivity.class);
        } else if (menuItemId == R.id.menu_item_nixscanner) {
            intent = new Intent(activity, NixColorMatchActivity.class);
        } else if (menuItemId == R.id.menu_item_paint) {
            intent = new Intent(activity, PaintActivity.class);
        } else if (menuItemId == R.id.menu_item_inspiration) {
            intent = new Intent(activity, InspirationPicturesActivity.class);
        } else if (menuItemId == R.id.menu_item_favorites) {
            intent = new Intent(activity, FavouritesPalettesActivity.class);
        } else if (menuItemId == R.id.menu_item_find_store) {
            intent = new Intent(activity, StoreLocatorActivity.class);
        } else if (menuItemId == R.id.menu_item_paint_calculator) {
            intent = new Intent(activity, PaintCalculatorActivity.class);
        } else if (menuItemId == R.id.menu_item_products) {
            String url = "";
            if (prefs.contains("productsUrl")) {
                url = prefs.getString("productsUrl", "");
            }

            if (url.isEmpty() || !(url.startsWith("www") || url.startsWith("http"))) {
                intent = new Intent(activity, ProductCatalogActivity.class);
            } else if (url.startsWith("www") || url.startsWith("http")) {
                intent = new Intent(activity, WebviewActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("screenName", "Products");
            }
        } else if (menuItemId == R.id.menu_item_contact) {
            intent = new Intent(activity, ContactActivity.class);
        } else if (menuItemId == R.id.menu_item_videolink) {
            // The video guide opens in the external browser and leaves intent null, so the extras,
            // flags and finish below are skipped; a URL without a www or http prefix does nothing.
            String videoUrl = prefs.getString("videoGuideURL", "");
            if (videoUrl != null && !videoUrl.isEmpty()) {
                if (videoUrl.startsWith("www") || videoUrl.startsWith("http")) {
                    Intents.openBrowser(getContext(), videoUrl);
                }
            }
        } else if (menuItemId == R.id.menu_item_companyinfo) {
            String companyInfoUrl = getResources().getString(R.string.companyinfo_url);
            if (companyInfoUrl != null && !companyInfoUrl.isEmpty()) {
                if (companyInfoUrl.startsWith("www") || companyInfoUrl.startsWith("http")) {
                    intent = new Intent(activity, WebviewActivity.class);
                    // The company info URL is appended to a fixed embedded-viewer prefix so the
                    // web view can render the document.
                    String pdfUrl = "https://docs.google.com/gview?embedded=true&url=";
                    intent.putExtra("url", pdfUrl + companyInfoUrl);
                    intent.putExtra("screenName", "Company Info PDF");
                }
            }
        } else if (menuItemId == R.id.menu_item_findapainter) {
            String painterUrl = prefs.getString("findAPainterURL", "");
            if (painterUrl != null && !painterUrl.isEmpty()) {
                if (painterUrl.startsWith("www") || painterUrl.startsWith("http")) {
                    intent = new Intent(activity, WebviewActivity.class);
                    intent.putExtra("url", painterUrl);
                    intent.putExtra("screenName", "Find Your Painter");
                }
            }
        } else {
            // Any id not matched above, including the switch-app entry the adapter can add,
            // restarts at the splash screen marked as started from the menu.
            intent = new Intent(activity, SplashActivity.class);
            intent.putExtra("StartedFromMenu", true);
        }

        if (intent != null) {
            // Every launched screen gets screen_mode 2.
            intent.putExtra("screen_mode", 2);

            // From the dashboard, CLEAR_TOP is set and the dashboard finishes after the start, so
            // it does not remain below the new screen.
            if (activity instanceof DashboardActivity) {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }

            try {
                activity.startActivity(intent);

                if (activity instanceof DashboardActivity) {
                    activity.finish();
                }
            } catch (Exception e) {
                // A failed start is recorded and not rethrown; the dashboard is then not finished,
                // because finish comes after startActivity inside the try.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    public long getLastClickedMenuItem() {
        return lastClickedMenuItem;
    }
}
