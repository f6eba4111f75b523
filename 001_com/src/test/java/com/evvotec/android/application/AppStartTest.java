package com.evvotec.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.database.Cursor;

import com.evvotec.android.screens.home.bean.ColorPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void processStartLeavesTheWorkingPaletteAndPhoto() {
        WhiteLabelApplication app = (WhiteLabelApplication) RuntimeEnvironment.getApplication();
        assertEquals(app, WhiteLabelApplication.getInstance());
        for (android.net.Uri row : new android.net.Uri[]{app.getWorkingPalette(), app.getWorkingPhoto()}) {
            try (Cursor cursor = app.getContentResolver().query(row, new String[]{"_id"}, null, null, null)) {
                assertTrue(row.toString(), cursor.moveToFirst());
                assertEquals(0, cursor.getInt(0));
            }
        }
    }

    @Test
    public void launcherShowsTheSplash() throws Exception {
        WhiteLabelApplication app = (WhiteLabelApplication) RuntimeEnvironment.getApplication();
        bindServicesAsAndroidWould(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        assertNotNull(splash.findViewById(com.evvotec.android.R.id.imageView_Splash));
        assertNotNull(splash.findViewById(com.evvotec.android.R.id.textView_Splash));
    }

    @Test
    public void everyActivityOfTheManifestIsCreatedAndResumed() throws Exception {
        WhiteLabelApplication app = (WhiteLabelApplication) RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES);
        bindServicesAsAndroidWould(app);
        List<String> failures = new ArrayList<>();
        for (ActivityInfo activity : info.activities) {
            Intent intent = new Intent().setClassName(app, activity.name);
            intent.putExtra("screen_mode", 2);
            addCallersExtras(activity.name, intent);
            try {
                Class<? extends Activity> type = Class.forName(activity.name).asSubclass(Activity.class);
                Robolectric.buildActivity(type, intent).setup();
                ShadowLooper.idleMainLooper();
            } catch (Throwable e) {
                StringWriter w = new StringWriter();
                e.printStackTrace(new PrintWriter(w));
                failures.add(activity.name + ": " + w.toString().substring(0, Math.min(3000, w.toString().length())));
            }
        }
        assertTrue(String.join("\n\n", failures), failures.isEmpty());
    }

    /** Android creates a bound service and hands its binder to the caller: Robolectric is told to. */
    static void bindServicesAsAndroidWould(WhiteLabelApplication app) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        for (ServiceInfo service : info.services) {
            Class<? extends Service> type = Class.forName(service.name).asSubclass(Service.class);
            ComponentName name = new ComponentName(app, type);
            IBinder binder = Robolectric.buildService(type, new Intent().setComponent(name)).create().get()
                    .onBind(new Intent().setComponent(name));
            Shadows.shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        }
    }

    /** The extras the app's own callers hand each screen. */
    private static void addCallersExtras(String activity, Intent intent) {
        ColorPicker color = new ColorPicker();
        color.color_id = 1;
        color.color_name = "Snow";
        color.color_code = "C-1";
        color.color_value = 0xFAFAFA;
        color.fandeck_id = 1;
        color.fandeck_name = "Classic";
        if (activity.endsWith(".ColorDetailsActivity")) {
            intent.putExtra("COLOR_PICKER_EXTRA", color);
            intent.putExtra("color_details", color);
        }
    }
}
