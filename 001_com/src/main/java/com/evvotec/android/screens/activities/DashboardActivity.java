package com.evvotec.android.screens.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evvotec.android.R;
import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.utils.CommonUtils;

/**
 * Landing screen after the intro: the logo and four tiles in the landing menu colours. Inspiration,
 * all colours and recolour open their screens the way the side menu does; more opens the side
 * menu.
 */
public class DashboardActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.dashboard, (ViewGroup) findViewById(R.id.base_activity_layout_root), true);

        TextView logo = findViewById(R.id.dashboard_logo);
        logo.setText(R.string.app_name);
        logo.setBackgroundColor(ContextCompat.getColor(this, R.color.logo_dashboard_bg));

        int[] tileIds = {R.id.dashboard_inspiration, R.id.dashboard_all_colours, R.id.dashboard_recolour, R.id.dashboard_more};
        for (int i = 0; i < tileIds.length; i++) {
            View tile = findViewById(tileIds[i]);
            // Landing menu colours 1..4: inspiration, all colours, recolour, more.
            tile.setBackgroundColor(CommonUtils.getLandingMenuColor(this, i + 1));
            tile.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.dashboard_inspiration) {
            getMenu().onMenuItemClick(R.id.menu_item_inspiration);
        } else if (id == R.id.dashboard_all_colours) {
            getMenu().onMenuItemClick(R.id.menu_item_color_all);
        } else if (id == R.id.dashboard_recolour) {
            getMenu().onMenuItemClick(R.id.menu_item_paint);
        } else if (id == R.id.dashboard_more) {
            setSidebarOpen(true);
        }
    }
}
