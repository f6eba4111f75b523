package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.PrintStream;
import java.time.Duration;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the Android system around the app, under Robolectric: it does Android's part and no
 * more. It creates the app's services and hands their binders to the callers that bind them, starts
 * the services and activities the app starts (with the results of activities started for a result
 * handed back), runs the main looper while background work goes on, and prints each screen the app
 * shows (activity, visible texts, dialog).
 */
public final class AndroidHost {

    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Screen parent;
        final Intent intent;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Screen parent, Intent intent, int requestCode) {
            this.controller = controller;
            this.parent = parent;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<Screen> screens = new ArrayDeque<>();
    private final List<Service> services = new ArrayList<>();
    private final PrintStream out;
    private String lastShown = "";

    /** Prints screens to out; null prints nothing. */
    public AndroidHost(PrintStream out) {
        this.out = out;
        forgetFileProviderRoots();
        bindServices();
    }

    /**
     * A new app process has no FileProvider roots cached; Robolectric keeps statics from test to
     * test while each test's app gets new folders, so the roots cached for an earlier app go.
     */
    private static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            synchronized (cache.get(null)) {
                ((Map<?, ?>) cache.get(null)).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** As Android creates a bound service and hands its binder to whoever binds it. */
    private void bindServices() {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
            for (ServiceInfo service : info.services) {
                Class<? extends Service> type = Class.forName(service.name).asSubclass(Service.class);
                ComponentName name = new ComponentName(app, type);
                Intent intent = new Intent().setComponent(name);
                Service created = Robolectric.buildService(type, intent).create().get();
                services.add(created);
                // keyed by the intent: the plain setter only sets one binder for every bind
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, created.onBind(intent));
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running instance of a manifest service. */
    public <T extends Service> T service(Class<T> type) {
        for (Service service : services) {
            if (type.isInstance(service)) {
                return type.cast(service);
            }
        }
        return null;
    }

    /** As `am start`: starts the activity the intent names, then runs until the app settles. */
    public Activity start(Intent intent) {
        launch(intent, null, -1);
        runUntil(() -> false, 2000);
        return top();
    }

    public Activity top() {
        Screen screen = screens.peek();
        return screen == null ? null : screen.controller.get();
    }

    /**
     * Runs the app (main looper, background work, started activities and services, results) until
     * the condition holds or the time is up; returns the condition's last value.
     */
    public boolean runUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            // the app's clock goes on as the real one does, so work it posts for later runs
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Lets the given time pass on the app's clock at once (animations, posted runnables fall due),
     * then runs the app briefly.
     */
    public void passTime(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runUntil(() -> false, 100);
    }

    /** Runs until the given activity class is on top. */
    public <T extends Activity> T runUntilOnTop(Class<T> type, long millis) {
        runUntil(() -> type.isInstance(top()), millis);
        return type.isInstance(top()) ? type.cast(top()) : null;
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            startService(service);
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            Screen caller = screens.peek();
            int requestCode = -1;
            if (caller != null) {
                ShadowActivity.IntentForResult forResult = shadowOf(caller.controller.get()).peekNextStartedActivityForResult();
                if (forResult != null && forResult.intent == started) {
                    requestCode = shadowOf(caller.controller.get()).getNextStartedActivityForResult().requestCode;
                }
            }
            launch(started, caller, requestCode);
        }
        finishClosedScreens();
        show();
    }

    private void startService(Intent intent) {
        for (Service service : services) {
            if (intent.getComponent() != null && service.getClass().getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
                return;
            }
        }
    }

    private void launch(Intent intent, Screen caller, int requestCode) {
        if (intent.getComponent() == null) {
            // an implicit intent leaves the app (browser, dialer, mail): Android hands it on
            print("leaves the app: " + intent);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (caller != null && !caller.controller.get().isFinishing()) {
            caller.controller.pause();
        }
        screens.push(new Screen(Robolectric.buildActivity(type, intent).setup(), caller, intent, requestCode));
    }

    private void finishClosedScreens() {
        boolean removed = true;
        while (removed) {
            removed = false;
            for (Screen screen : new ArrayList<>(screens)) {
                Activity activity = screen.controller.get();
                if (activity.isFinishing() && !activity.isDestroyed()) {
                    screens.remove(screen);
                    screen.controller.pause().stop().destroy();
                    Screen parent = screen.parent;
                    if (parent != null && screens.contains(parent) && !parent.controller.get().isFinishing()) {
                        if (screen.requestCode >= 0) {
                            ShadowActivity result = shadowOf(activity);
                            shadowOf(parent.controller.get()).receiveResult(screen.intent, result.getResultCode(), result.getResultIntent());
                        }
                        if (parent == screens.peek()) {
                            parent.controller.resume();
                        }
                    }
                    removed = true;
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
        }
    }

    /** The top activity's visible texts and the dialog over it, as the user sees them. */
    public String describe() {
        StringBuilder text = new StringBuilder();
        Activity activity = top();
        if (activity != null) {
            text.append("[").append(activity.getClass().getSimpleName()).append("]");
            collectTexts(activity.getWindow().getDecorView(), text);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            text.append("\n  dialog:");
            collectTexts(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void collectTexts(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence shown = ((TextView) view).getText();
            if (shown != null && shown.toString().trim().length() > 0) {
                text.append(" | ").append(shown.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), text);
            }
        }
    }

    private void show() {
        String shown = describe();
        if (!shown.equals(lastShown)) {
            lastShown = shown;
            print(shown);
        }
    }

    private void print(String line) {
        if (out != null) {
            out.println(line);
        }
    }
}
