/*
 * Supplies the menu rows: a fixed three-item sub-menu under the first group and a main list
 * assembled once in a static initializer from shared preference flags and boolean resources.
 * Because that block runs when the class is first loaded, the entries reflect preference values,
 * and network state, at that moment; later changes do not alter the menu in the same process.
 * Group and child ids are menu resource ids, which Menu uses to dispatch clicks. Every row view is
 * inflated fresh and tinted with the configured menu colors.
 */
package com.evvotec.android.screens.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvotec.android.R;
import com.evvotec.android.application.Config;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.utils.ContextHolder;

import java.util.ArrayList;
import java.util.List;

public class MenuAdapter extends BaseExpandableListAdapter {

    /**
     * Array order sets child positions, and the divider in getChildView is tied to index 2, the
     * last of these three.
     */
    private static final MenuItem[] SUB_MENU = {
            new MenuItem(R.id.menu_item_color_photo, R.string.title_menu_color_photo),
            new MenuItem(R.id.menu_item_color_all, R.string.title_menu_color_all),
            new MenuItem(R.id.menu_item_color_collections, R.string.title_menu_color_collections)
    };

    /**
     * Filled once by the static block and never changed afterward.
     */
    private static final MenuItem[] MAIN_MENU;

    static {
        // The application preferences and the held context must be ready before anything first
        // touches this class, or the static block fails.
        SharedPreferences prefs = WhiteLabelApplication.getSharedPreferences();
        Resources resources = ContextHolder.getContext().getResources();

        List<MenuItem> menubuilder = new ArrayList<>();

        // The color selector is always added first, so it is always group 0, the group that
        // carries the sub-menu and is auto-expanded.
        menubuilder.add(new MenuItem(R.id.menu_item_color_selector, R.string.title_menu_color_selector, R.drawable.ic_menu_color_selector));

        // Flags are stored as strings: only the exact value "true" enables an entry, and a missing
        // key defaults to "false".
        if (prefs.getString("nixScannerEnabled", "false").equals("true")) {
            menubuilder.add(new MenuItem(R.id.menu_item_nixscanner, R.string.title_menu_nixscanner, R.drawable.ic_menu_nix_icon));
        }
        menubuilder.add(new MenuItem(R.id.menu_item_paint, R.string.title_menu_paint, R.drawable.ic_menu_paint));
        menubuilder.add(new MenuItem(R.id.menu_item_inspiration, R.string.title_menu_inspiration, R.drawable.ic_menu_inspiration));
        menubuilder.add(new MenuItem(R.id.menu_item_favorites, R.string.title_menu_favorits, R.drawable.ic_menu_favorites));

        if (prefs.getString("storeLocatorAllowed", "false").equals("true")) {
            menubuilder.add(new MenuItem(R.id.menu_item_find_store, R.string.title_menu_find_store, R.drawable.ic_menu_find_store));
        }

        // The find-a-painter entry goes after the store entry when the boolean resource is true
        // and near the end when it is false; both checks test the same URL, so it is added at most
        // once.
        String findAPainterURL = prefs.getString("findAPainterURL", "");
        if (findAPainterURL != null && !findAPainterURL.isEmpty()) {
            if ((findAPainterURL.startsWith("www") || findAPainterURL.startsWith("http")) && resources.getBoolean(R.bool.find_a_painter_under_find_a_store)) {
                menubuilder.add(new MenuItem(R.id.menu_item_findapainter, R.string.title_menu_findapainter, R.drawable.ic_menu_find_a_painter));
            }
        }

        if (prefs.getString("paintCalculatorAllowed", "false").equals("true")) {
            menubuilder.add(new MenuItem(R.id.menu_item_paint_calculator, R.string.title_menu_paint_calculator, R.drawable.ic_menu_paint_calculator));
        }

        String url = "";
        if (prefs.contains("productsUrl")) {
            url = prefs.getString("productsUrl", "");
        }
        // An "http" or "www" products URL forces the entry on with the e-commerce label even when
        // the catalog flag is off; without one, the entry appears with the products label only if
        // the catalog flag is "true". Both variants share one id, so Menu re-reads the URL to
        // choose the screen.
        boolean hasProductsUrl = !url.isEmpty() && (url.startsWith("www") || url.startsWith("http"));
        if (prefs.getString("productsCatalogAllowed", "false").equals("true") || hasProductsUrl) {
            if (!hasProductsUrl) {
                menubuilder.add(new MenuItem(R.id.menu_item_products, R.string.title_menu_products, R.drawable.ic_menu_products));
            } else {
                menubuilder.add(new MenuItem(R.id.menu_item_products, R.string.title_menu_ecommerce, R.drawable.ic_menu_ecommerce));
            }
        }

        menubuilder.add(new MenuItem(R.id.menu_item_contact, R.string.title_menu_contact, R.drawable.ic_menu_contact));

        if (prefs.getString("videoGuideEnabled", "false").equals("true")) {
            menubuilder.add(new MenuItem(R.id.menu_item_videolink, R.string.title_menu_videolink, R.drawable.ic_menu_videolink));
        }

        if (resources.getBoolean(R.bool.show_company_info)) {
            menubuilder.add(new MenuItem(R.id.menu_item_companyinfo, R.string.title_menu_companyinfo, R.drawable.ic_menu_companyinfo));
        }

        if (findAPainterURL != null && !findAPainterURL.isEmpty()) {
            if ((findAPainterURL.startsWith("www") || findAPainterURL.startsWith("http")) && !resources.getBoolean(R.bool.find_a_painter_under_find_a_store)) {
                menubuilder.add(new MenuItem(R.id.menu_item_findapainter, R.string.title_menu_findapainter, R.drawable.ic_menu_find_a_painter));
            }
        }

        // The switch-app entry is added only when the network is available at class load and the
        // apps list has more than one entry.
        if (CommonUtils.isNetworkAvailable(Config.context)) {
            List<?> appsList = CommonUtils.getAppsList();
            if (appsList.size() > 1) {
                menubuilder.add(new MenuItem(R.id.menu_item_switch_app, R.string.title_menu_switch_app, R.drawable.ic_remove));
            }
        }

        MAIN_MENU = menubuilder.toArray(new MenuItem[0]);

    }

    private LayoutInflater layoutInflater;
    private Context context;


    public MenuAdapter(Context context) {
        this.context = context;

        layoutInflater = LayoutInflater.from(context);
    }

    public int getGroupCount() {
        return MAIN_MENU.length;
    }

    public int getChildrenCount(int groupPosition) {
        // Only group 0 has children.
        return (groupPosition == 0 ? SUB_MENU.length : 0);
    }

    public Object getGroup(int groupPosition) {
        return MAIN_MENU[groupPosition];
    }

    public Object getChild(int groupPosition, int childPosition) {
        return groupPosition == 0 ? SUB_MENU[childPosition] : null;
    }

    public long getGroupId(int groupPosition) {
        return MAIN_MENU[groupPosition].getId();
    }

    public long getChildId(int groupPosition, int childPosition) {
        // Indexes SUB_MENU without checking the group; every other group reports zero children.
        return SUB_MENU[childPosition].getId();
    }

    public boolean hasStableIds() {
        // Ids are resource ids and each appears once in the built list, so they are stable across
        // calls.
        return true;
    }

    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
        MenuItem menuItem = (MenuItem) getGroup(groupPosition);

        // convertView is ignored and a new row is inflated every time; the row takes the menu id
        // as its view id.
        convertView = layoutInflater.inflate(R.layout.menu_item, null);
        convertView.setId(menuItem.getId());

        TextView textViewMenu = convertView.findViewById(R.id.menu_text);
        // A color of 0 means none is configured, so the layout's own text and icon colors stay.
        int menuItemForegroundColor = CommonUtils.getAppMenuForegroundColor(context);
        if (menuItemForegroundColor != 0) {
            textViewMenu.setTextColor(menuItemForegroundColor);
        }
        textViewMenu.setText(menuItem.getLabelResId());

        ImageView imageView = convertView.findViewById(R.id.menu_icon);
        imageView.setImageResource(menuItem.getIconResId());
        if (menuItemForegroundColor != 0) {
            imageView.setColorFilter(menuItemForegroundColor);
        }

        // Group 0 expands itself every time it is drawn, and zeroing its bottom padding joins it
        // to its sub-items.
        if (groupPosition == 0) {
            ((ExpandableListView) parent).expandGroup(groupPosition);
            convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop(), convertView.getPaddingRight(), 0);
        }

        return convertView;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (groupPosition == 0) {
            MenuItem menuItem = (MenuItem) getChild(groupPosition, childPosition);

            convertView = layoutInflater.inflate(R.layout.menu_sub_item, null);

            TextView textViewMenu = convertView.findViewById(R.id.text_view);
            int menuItemForegroundColor = CommonUtils.getAppMenuForegroundColor(context);
            if (menuItemForegroundColor != 0) {
                textViewMenu.setTextColor(menuItemForegroundColor);
            }
            textViewMenu.setId(menuItem.getId());
            textViewMenu.setText(menuItem.getLabelResId());

            View subItemDivider = convertView.findViewById(R.id.sub_item_divider);
            // Only the third child shows the divider, tinted when a nonzero divider color is
            // configured.
            if (childPosition == 2) {
                int menuItemDividerColor = CommonUtils.getAppMenuDividerColor(context);
                if (menuItemDividerColor != 0) {
                    subItemDivider.getBackground().setTint(menuItemDividerColor);
                }
                subItemDivider.setVisibility(View.VISIBLE);
            } else {
                subItemDivider.setVisibility(View.GONE);
            }

            return convertView;
        }

        return null;
    }

}
