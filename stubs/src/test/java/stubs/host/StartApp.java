package stubs.host;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.BackendServer;

/**
 * Starts the program: the back-end stand-in, then the app under Robolectric from its launcher, or,
 * like `am start`, from the activity named by -Dstart.activity with the extras of -Dstart.extras
 * (key=value;key=value, numbers and true/false typed). It prints each screen the app reaches for
 * -Dstart.seconds (default 20). Run through Maven, see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start(BackendServer.DEFAULT_PORT, 0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            AndroidHost host = new AndroidHost(System.out);
            String activity = System.getProperty("start.activity", "");
            Intent intent = activity.isEmpty()
                    ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                    : new Intent().setClassName(app, activity);
            for (String extra : System.getProperty("start.extras", "").split(";")) {
                String[] pair = extra.split("=", 2);
                if (pair.length == 2) {
                    putExtra(intent, pair[0].trim(), pair[1].trim());
                }
            }
            host.start(intent);
            host.runUntil(() -> host.top() == null, 1000L * Integer.getInteger("start.seconds", 20));
        } finally {
            server.stop();
        }
    }

    private static void putExtra(Intent intent, String key, String value) {
        if (value.equals("true") || value.equals("false")) {
            intent.putExtra(key, Boolean.parseBoolean(value));
        } else if (value.matches("-?\\d+")) {
            intent.putExtra(key, Integer.parseInt(value));
        } else {
            intent.putExtra(key, value);
        }
    }
}
