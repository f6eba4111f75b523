package com.evvotec.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.database.client.ColorDBHelper;
import com.evvotec.android.services.UpdateService;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicBoolean;

import stubs.host.AndroidHost;
import stubs.server.BackendServer;

/** Starts the app as Android would, against the back-end stand-in the test runs. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** The back-end stand-in, on the port the build names, for each test. */
    public static final class Backend extends ExternalResource {
        private BackendServer server;

        public BackendServer get() {
            return server;
        }

        @Override
        protected void before() throws Throwable {
            server = BackendServer.start(BackendServer.DEFAULT_PORT, 0);
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    public static WhiteLabelApplication app() {
        return (WhiteLabelApplication) RuntimeEnvironment.getApplication();
    }

    /** The launcher, run until it stops at the demo check, which the licence stand-in refuses. */
    public static AndroidHost launchToDemoCheck() {
        AndroidHost host = new AndroidHost(null);
        host.start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        String refused = app().getString(R.string.demo_version_expire_message);
        if (!host.runUntil(() -> refused.equals(dialogMessage()), 30000)) {
            throw new AssertionError("no demo check refusal: " + host.describe());
        }
        return host;
    }

    /**
     * Starts behind the demo check: the launcher runs to the refused check, then the colour
     * database is deployed and filled by UpdateService, as SplashActivity does past the check.
     */
    public static AndroidHost startBehindDemoCheck() {
        AndroidHost host = launchToDemoCheck();
        ColorDBHelper.deployDatabase(app());
        update(host);
        return host;
    }

    /** One UpdateService run through its binder, as SplashActivity starts it; true when finished. */
    public static boolean update(AndroidHost host) {
        UpdateService.LocalBinder binder = (UpdateService.LocalBinder) host.service(UpdateService.class)
                .onBind(new Intent(app(), UpdateService.class));
        AtomicBoolean finished = new AtomicBoolean();
        UpdateService.Listener listener = new UpdateService.Listener() {
            @Override
            public void onUpdateStarted() {
            }

            @Override
            public void onUpdateFinished() {
                finished.set(true);
            }

            @Override
            public void onInternetConnectionFailed() {
            }
        };
        binder.addListener(listener);
        binder.startUpdate();
        host.runUntil(finished::get, 60000);
        binder.removeListener(listener);
        return finished.get();
    }

    /** Starts a screen the way the app's callers do, with screen_mode 2 as from the menu. */
    public static <T extends Activity> T open(AndroidHost host, Class<T> screen, Intent extras) {
        Intent intent = new Intent(app(), screen).putExtra("screen_mode", 2);
        if (extras != null) {
            intent.putExtras(extras);
        }
        host.start(intent);
        return host.runUntilOnTop(screen, 5000);
    }

    /** The message of the dialog on screen, or null. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView text = dialog.findViewById(R.id.dialog_text);
        if (text == null) {
            text = dialog.findViewById(android.R.id.message);
        }
        return text == null ? null : text.getText().toString();
    }
}
