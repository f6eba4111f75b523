/*
 * Hosts the app's screens inside a shared layout with a toolbar, a side menu in a drawer and a
 * fragment container. onCreate applies optional toolbar and menu colours, where a colour of 0
 * means none was configured. It also wires the toolbar's navigation button to either the current
 * BackListener or the drawer. Screens switch that button between back mode and sidebar mode
 * through showHomeAsBack and showHomeAsNormal, which share the backListener field with the click
 * handler and onOptionsItemSelected. Fragments and full-screen dialogs are loaded through
 * FragmentUtil, with failures reported to Crashlytics rather than thrown.
 */
package com.evvotec.android.screens.common;

import android.content.res.Configuration;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.dialogs.FullscreenDialogFragment;
import com.evvotec.android.screens.menu.Menu;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.utils.FragmentUtil;

public class BaseActivity extends AppCompatActivity {

    private String TAG = "BaseActivity";

    /**
     * Set by showHomeAsBack and cleared by showHomeAsNormal; while non-null, the toolbar's
     * navigation button and the home item call it instead of opening the sidebar.
     */
    private BackListener backListener;

    public Fragment myMainFragment;

    private Toolbar toolbar;

    private DrawerLayout mDrawerLayout;

    private ActionBarDrawerToggle drawerToggle;

    private Menu mMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        changeBrightness();
        setContentView(R.layout.base_activity_layout);

        toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // The toolbar shows no title text; getSupportActionBar is non-null here because the
            // toolbar was just installed as the action bar.
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            int topBarBackgroud = CommonUtils.getTopBarBackgroundColor(this);
            // A colour of 0 from CommonUtils leaves the layout's own colour in place; the menu
            // background and divider below follow the same rule.
            if (topBarBackgroud != 0) {
                toolbar.setBackgroundColor(topBarBackgroud);
            }
        }

        // Unlike the toolbar, the menu and the drawer layout are used without null checks, so
        // base_activity_layout must contain both.
        mMenu = findViewById(R.id.menu);

        int menuBackgroundColor = CommonUtils.getAppMenuBackgroundColor(getApplicationContext());
        if(menuBackgroundColor != 0)
        {
            mMenu.setBackgroundColor(menuBackgroundColor);
        }

        int menuDividerColor = CommonUtils.getAppMenuDividerColor(getApplicationContext());
        if(menuDividerColor != 0){
            mMenu.getDivider().setTint(menuDividerColor);
        }

        if (toolbar != null) {

            toolbar.setNavigationIcon(R.drawable.ic_sidebar);
            // Tinting must follow setNavigationIcon because it works on whichever icon is
            // currently set.
            tintNavigationIcon();

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is read at click time, so later calls to showHomeAsBack take
                    // effect without re-registering this handler.
                    if (backListener != null) {
                        backListener.onBack();
                    } else {
                        setSidebarOpen(true);
                    }
                }
            });
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Locked closed, the drawer cannot be opened by a swipe, only through setSidebarOpen.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once measured, anchor the last drawer child to the start edge and move it off screen
        final DrawerLayout dl = mDrawerLayout;
        // Takes the drawer layout's last child as the panel; a new one-shot listener is added on
        // every resume.
        final View v = dl.getChildAt(dl.getChildCount() - 1);
        ViewTreeObserver vto = v.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The new params copy only the current size and start gravity, replacing any
                // margins the panel had from its layout XML.
                DrawerLayout.LayoutParams lp = new DrawerLayout.LayoutParams(v.getWidth(), v.getHeight());
                lp.gravity = Gravity.START;
                v.setLayoutParams(lp);
                // Shifting the left edge by the measured width, e.g. to -300 for a 300 px panel,
                // keeps the panel hidden until the drawer opens it.
                v.setLeft(-v.getMeasuredWidth());
                // Removing itself stops this from running again on later frames; returning true
                // lets the current draw go ahead.
                v.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
    }

    protected void setSidebarOpen(boolean isOpen) {
        if (isOpen) {
            // Gravity.START matches the gravity given to the panel in onResume.
            mDrawerLayout.openDrawer(Gravity.START);
        } else {
            mDrawerLayout.closeDrawers();
        }
    }

    protected View getRootView() {
        // Returns the window's content frame, the parent of the view set by setContentView.
        View decorView = this.getWindow().getDecorView();
        return decorView.findViewById(android.R.id.content);
    }

    /**
     * Tints the toolbar's current navigation icon with the top bar's foreground colour, if one is
     * set.
     */
    private void tintNavigationIcon() {
        int topBarForegroundColor = CommonUtils.getTopBarForegroundColor();
        if (topBarForegroundColor != 0) {
            Drawable drawable = toolbar.getNavigationIcon();
            if (drawable != null) {
                // mutate gives this drawable its own state so the filter does not tint other uses
                // of the same icon resource.
                drawable.mutate();
                // BlendModeColorFilter needs API 29 (Q); older versions use the PorterDuff
                // overload with the same SRC_ATOP mode.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    drawable.setColorFilter(topBarForegroundColor, PorterDuff.Mode.SRC_ATOP);
                } else {
                    drawable.setColorFilter(new BlendModeColorFilter(topBarForegroundColor, BlendMode.SRC_ATOP));
                }
            }
        }
    }

    public void addFragment(Fragment _Fragment, boolean isAddToBackStack, String... strings) {
        // Delegates with reordering turned off.
        addFragment(_Fragment, isAddToBackStack, false, strings);

    }

    public void addFragment(Fragment _Fragment, boolean isAddToBackStack, boolean isReOrder, String... strings) {
        try {
            // Without a tag argument the fragment's simple class name becomes its tag; with tags,
            // only the first one is used.
            if (strings == null || strings.length <= 0) {
                FragmentUtil.load(getSupportFragmentManager(), _Fragment, _Fragment.getClass().getSimpleName(), R.id.base_activity_layout_root, isAddToBackStack, isReOrder);
            } else {
                FragmentUtil.load(getSupportFragmentManager(), _Fragment, strings[0], R.id.base_activity_layout_root, isAddToBackStack, isReOrder);
            }
            // Updated only after the load call returns; if it throws, the exception is reported
            // to Crashlytics and the previous fragment stays recorded.
            myMainFragment = _Fragment;

        } catch (Exception e) {
            // Any exception from loading is recorded and swallowed, so callers get no signal that
            // the fragment was not shown.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void removeFragment(Fragment fragment) {
        FragmentUtil.remove(getSupportFragmentManager(), fragment);
    }

    /**
     * A callback method to synchronize state of navigation drawer with the drawer UI
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    /**
     * Override configuration change listener so that we notify the drawer function
     * as well.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(config);
        }
    }

    //Let the drawer toggle handle the item first, then route the home button to the back listener
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle != null) {
            if (drawerToggle.onOptionsItemSelected(item)) {
                Log.d("temp", "drawer options item selected");
                return true;
            }
        }

        if (item.getItemId() == android.R.id.home) {
            // The home item is passed to backListener when one is set, and then still falls
            // through to the superclass, whose result is returned.
            if (this.backListener != null) {
                this.backListener.onBack();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void changeBrightness() {
        CommonUtils.makeFullBrightness(this);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only when the drawer is closed does the default back
        // handling run.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    public void showHomeAsBack(BackListener listener) {
        // Storing the listener is what changes behaviour, because the navigation click handler
        // reads this field on each click.
        this.backListener = listener;

        if (drawerToggle != null) {
            drawerToggle.setDrawerIndicatorEnabled(false);
        }

        // Requires an action bar, which exists only if onCreate found the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Looks the toolbar up again if onCreate did not find it.
        if (toolbar == null) {
            toolbar = findViewById(R.id.toolbar);
        }

        if (toolbar != null) {
            tintNavigationIcon();
        }
    }

    public void showHomeAsNormal() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        if (drawerToggle != null) {
            drawerToggle.setDrawerIndicatorEnabled(true);
        }
        // With the listener cleared, the navigation button opens the sidebar again.
        this.backListener = null;

        if (toolbar == null) {
            toolbar = findViewById(R.id.toolbar);
        }

        if (toolbar != null) {
            // The icon is reset here and re-tinted as in onCreate.
            toolbar.setNavigationIcon(R.drawable.ic_sidebar);
            tintNavigationIcon();

            // Replaces the handler set in onCreate with one that behaves the same way.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (backListener != null) {
                        backListener.onBack();
                    } else {
                        setSidebarOpen(true);
                    }
                }
            });
        }
    }

    /**
     * Callback for the toolbar's navigation button and home item while a screen is in back mode.
     */
    public interface BackListener {
        public void onBack();
    }

    public void showFullScreenDialog(FullscreenDialogFragment dialog) {
        try {
            String tag = dialog.getClass().getSimpleName();
            // When a fragment with the dialog's class-name tag already exists, it is reloaded by
            // tag and the passed instance is not used.
            if (FragmentUtil.exist(getSupportFragmentManager(), tag)) {
                FragmentUtil.loadIfExist(getSupportFragmentManager() , tag, android.R.id.content, true);
            } else {
                // New dialogs are placed over android.R.id.content with the back-stack flag set
                // and reordering off.
                FragmentUtil.load(getSupportFragmentManager(), dialog, tag, android.R.id.content, true, false);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    public Menu getMenu(){
        return mMenu;
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Menu icons get the same foreground tint and the same API split as the navigation icon.
        int topBarForegroundColor = CommonUtils.getTopBarForegroundColor();
        if (topBarForegroundColor != 0) {
            if (menu != null && menu.size() > 0) {
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    Drawable icon = item.getIcon();
                    if (icon != null) {
                        icon.mutate();
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            icon.setColorFilter(topBarForegroundColor, PorterDuff.Mode.SRC_ATOP);
                        } else {
                            icon.setColorFilter(new BlendModeColorFilter(topBarForegroundColor, BlendMode.SRC_ATOP));
                        }
                    }
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }
}
