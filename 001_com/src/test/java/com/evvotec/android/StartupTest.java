/*
 * Drives the app's launch in Robolectric through AndroidHost against a local backend held by the
 * Backend rule, checking what start-up leaves behind: the stored app id and settings, the cached
 * settings file, the device-info request and the dialog each run ends on. Each test begins with a
 * launch or an AppTestSupport helper, then polls host.runUntil with a timeout until a dialog
 * message, file or screen appears, because downloads and network calls finish off the test thread.
 * Backend checks read the server's recorded requests through server.get(), so the rule's server
 * must still be running at that point.
 */
package com.evvotec.android;

import static com.evvotec.android.AppTestSupport.app;
import static com.evvotec.android.AppTestSupport.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.cache.CalculatorCacheDownloader;
import com.evvotec.android.cache.FileCache;
import com.evvotec.android.cache.InspirationCacheDownloader;
import com.evvotec.android.cache.ProductCacheDownloader;
import com.evvotec.android.database.client.FandeckProvider;
import com.evvotec.android.localStorage.UserSharedPreferences;
import com.evvotec.android.screens.activities.AppSettingsActivity;
import com.evvotec.android.screens.activities.DashboardActivity;
import com.evvotec.android.screens.activities.IntroActivity;
import com.evvotec.android.screens.activities.LoginActivity;
import com.evvotec.android.screens.activities.SplashActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.host.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * JUnit makes a new test instance per test, so each test gets its own rule; server.get() gives
     * the recorded state the assertions read, such as deviceInfos() and resets().
     */
    @Rule
    public final AppTestSupport.Backend server = new AppTestSupport.Backend();

    @Test
    public void launcherStoresAppIdAndSettingsThenTheDemoCheckRefuses() {
        // After the launch the splash screen is expected to stay on top with the demo-expiry
        // dialog as the latest dialog, and the checks below read what the launch stored before
        // that refusal.
        AndroidHost host = AppTestSupport.launchToDemoCheck();
        assertTrue(host.top() instanceof SplashActivity);
        // The launcher is expected to copy the app_id string resource into user preferences.
        assertEquals(app().getString(R.string.app_id), UserSharedPreferences.getInstance(app()).getString("app_id"));
        assertEquals("true", WhiteLabelApplication.getSharedPreferences().getString("storeLocatorAllowed", null));
        // The settings JSON must be cached on disk; the offline test below relies on it.
        assertTrue(new File(FileCache.getCachePath(AppSettingsActivity.JSONFILE)).exists());
        // Exactly one device-info request is expected from a single launch.
        assertEquals(1, server.get().deviceInfos().size());
        assertEquals(app().getString(R.string.demo_version_expire_message), dialogMessage());
    }

    @Test
    public void offlineRepeatLaunchRunsFromTheCachedSettingsUpToTheDemoCheck() {
        AndroidHost first = AppTestSupport.launchToDemoCheck();
        // Downloads are started by hand, and the 20 s wait polls until the product, calculator and
        // inspiration JSON files are all on disk before the backend goes away.
        app().startDownloads();
        first.runUntil(() -> new File(FileCache.getCachePath(ProductCacheDownloader.JSONFILE)).exists()
                && new File(FileCache.getCachePath(CalculatorCacheDownloader.JSONFILE)).exists()
                && new File(FileCache.getCachePath(InspirationCacheDownloader.JSONFILE)).exists(), 20000);
        // With the backend stopped, the second launch has no network and must run from the files
        // the first launch cached.
        server.get().stop();

        // A second host relaunches through the package's launcher intent, as tapping the app icon
        // would.
        AndroidHost host = new AndroidHost(null);
        host.start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        String offline = app().getString(R.string.alert_on_network_not_available);
        // host.describe() is the failure message, so a timeout reports what was on screen.
        assertTrue(host.describe(), host.runUntil(() -> offline.equals(dialogMessage()), 30000));
        // The default is true, so this passes only if the app wrote false to the flag.
        assertFalse(UserSharedPreferences.getInstance(app()).getBoolean("internet_connection_available", true));
    }

    @Test
    public void registeredUserLogsInAndAWrongPasswordIsRefused() {
        // app 2, as a switch of app leaves it, has settings that ask for registration
        UserSharedPreferences.getInstance(app()).putString("app_id", "2");
        // The stored app id 2 is read on this launch, which is expected to reach the login screen
        // within 30 s.
        AndroidHost host = new AndroidHost(null);
        host.start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        LoginActivity login = host.runUntilOnTop(LoginActivity.class, 30000);
        assertNotNull(host.describe(), login);
        // An empty password makes create-account stop at the empty-field alert.
        fill(login, "ann@example.com", "Ann", "");
        login.findViewById(R.id.create_account_button).performClick();
        assertEquals(app().getString(R.string.alert_field_empty), dialogMessage());
        // All fields are filled but the email has no @, which gives the invalid-email alert.
        fill(login, "ann.example.com", "Ann", "secret");
        login.findViewById(R.id.create_account_button).performClick();
        assertEquals(app().getString(R.string.alert_email_invalid), dialogMessage());
        fill(login, "ann@example.com", "Ann", "secret");
        // With valid fields the expected answer is the demo refusal, yet the serial-key flag
        // checked below must already be true.
        login.findViewById(R.id.create_account_button).performClick();
        String refused = app().getString(R.string.demo_version_expire_message);
        assertTrue(host.runUntil(() -> refused.equals(dialogMessage()), 30000));
        assertTrue(UserSharedPreferences.getInstance(app()).getBoolean(UserSharedPreferences.IS_SERIAL_KEY_ADDED));

        // host.start returns the activity it created; the cast gives access to its views.
        LoginActivity again = (LoginActivity) host.start(new Intent(app(), LoginActivity.class));
        // Login leaves the name empty; the wrong password must bring the login-failed alert.
        fill(again, "ann@example.com", "", "wrong");
        again.findViewById(R.id.login_button).performClick();
        String failed = app().getString(R.string.alert_login_failed);
        assertTrue(host.runUntil(() -> failed.equals(dialogMessage()), 10000));

        // Forgot-password is sent with only the email filled; the backend must record exactly one
        // reset request.
        fill(again, "ann@example.com", "", "");
        again.findViewById(R.id.forgot_password_button).performClick();
        String reset = app().getString(R.string.alert_reset_successful);
        assertTrue(host.runUntil(() -> reset.equals(dialogMessage()), 10000));
        assertEquals(1, server.get().resets().size());

        fill(again, "ann@example.com", "", "secret");
        again.findViewById(R.id.login_button).performClick();
        // A successful login finishes the login activity, which is what the wait looks for.
        assertTrue(host.runUntil(again::isFinishing, 10000));
    }

    @Test
    public void updateFillsTheColourDatabaseAndARepeatKeepsIt() {
        // After starting past the demo check, the colour table must already hold more than 10
        // rows.
        AndroidHost host = AppTestSupport.startBehindDemoCheck();
        int colours = countColours();
        assertTrue(colours > 10);
        // update(host) must report success, and the count after it must equal the count before, so
        // a repeated update adds no duplicate colours.
        assertTrue(AppTestSupport.update(host));
        assertEquals(colours, countColours());
    }

    @Test
    public void introReachesTheDashboardAndCachesTheDownloads() {
        AndroidHost host = AppTestSupport.startBehindDemoCheck();
        Activity intro = AppTestSupport.open(host, IntroActivity.class, null);
        // Get-started must open the dashboard within 5 s; the three cache files are then expected
        // within 20 s.
        intro.findViewById(R.id.getStartedButton).performClick();
        assertNotNull(host.runUntilOnTop(DashboardActivity.class, 5000));
        assertTrue(host.runUntil(() -> new File(FileCache.getCachePath(ProductCacheDownloader.JSONFILE)).exists()
                && new File(FileCache.getCachePath(CalculatorCacheDownloader.JSONFILE)).exists()
                && new File(FileCache.getCachePath(InspirationCacheDownloader.JSONFILE)).exists(), 20000));
    }

    /**
     * Sets all three login fields on every call, so no value from an earlier attempt remains; an
     * empty string clears a field.
     */
    private static void fill(Activity login, String email, String name, String password) {
        ((EditText) login.findViewById(R.id.login_email_input_et)).setText(email);
        ((EditText) login.findViewById(R.id.login_name_input_et)).setText(name);
        ((EditText) login.findViewById(R.id.login_password_input_et)).setText(password);
    }

    private static int countColours() {
        // Only _id is projected because only the row count is used; try-with-resources closes the
        // cursor.
        try (Cursor cursor = app().getContentResolver().query(FandeckProvider.allColorsUri(),
                new String[]{"_id"}, null, null, null)) {
            return cursor.getCount();
        }
    }
}
