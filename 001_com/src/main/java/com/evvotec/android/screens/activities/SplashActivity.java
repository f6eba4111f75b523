/*
 * Runs the app's startup sequence: check reachability, fetch app ids and settings, check for
 * critical updates, login and demo expiry, then bind UpdateService to load data before opening
 * IntroActivity. Each stage passes control to the next through a result callback: NetTask resolves
 * the API host, continueCreate starts GetAppIdsActivity (1111), then AppSettingsActivity (1112),
 * then an optional LoginActivity (1113), and onActivityResult routes each result onward. Once the
 * service connects, initTask deploys the color database and blocks on updateMonitor until the
 * listener reports the update finished. The shared "is_launch_halted" preference lets a tap on the
 * splash image hold or release the final jump to the intro screen.
 */
package com.evvotec.android.screens.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.cache.CalculatorCacheDownloader;
import com.evvotec.android.cache.FileCache;
import com.evvotec.android.cache.InspirationCacheDownloader;
import com.evvotec.android.cache.ProductCacheDownloader;
import com.evvotec.android.customviews.CustomProgressbar;
import com.evvotec.android.customviews.CustomViewConstants;
import com.evvotec.android.database.client.ColorDBHelper;
import com.evvotec.android.localStorage.UserSharedPreferences;
import com.evvotec.android.services.FetchCapsureColorsService;
import com.evvotec.android.services.UpdateService;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.utils.LoggingFunctions;
import com.evvotec.android.webservice.DemoCheckResponse;
import com.evvotec.android.webservice.WebServiceManager;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class SplashActivity extends FragmentActivity
{

    /**
     * Matched against the integer parsed from the demo_version_enabled string resource; only an
     * exact 1 turns on the demo expiry check.
     */
    private static final int ENABLED_DEMO_VERSION = 1;
    private boolean showLog = false;
    /**
     * Lock shared by initTask's background thread, which waits on it, and the update listener,
     * which notifies it when the update finishes.
     */
    private Object updateMonitor = new Object();
    /**
     * Set only after initTask succeeds; the splash image tap handler checks it before it releases
     * a halted launch.
     */
    private boolean loadingProcessComplete = false;
    private SharedPreferences prefs;
    private TextView textView_Splash;
    /**
     * Read from the "is_launch_first_time" preference, which callScreen clears; a first launch
     * never continues offline and enforces the minimum splash time.
     */
    private boolean isFirstTimeLaunch = true;

    /**
     * Static reference set in onCreate; showAlert uses it to post the dialog onto the UI thread.
     */
    public static Context context;

    private String updateString = "";
    private boolean showUpdateStatus = false;
    /**
     * When true, a launch after the first can continue without a connection; it is also forced
     * true once a reachability check or cached files allow offline use.
     */
    private boolean noNeedForInternet = false;
    /**
     * Treated as seconds: initTask multiplies it by 1000, and it may be replaced by the
     * DisplaySplashForSecond resource.
     */
    private static int MINIMUM_DISPLAY_TIME = 1000;
    private BroadcastReceiver updateStringReceiver;
    /**
     * Passed on to GetAppIdsActivity so it knows whether the splash was reopened from a menu.
     */
    private boolean startedFromMenu = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (showLog) Log.i("SpaApp", "SplashActivity " + getIntent().hasExtra("StartedFromMenu"));

        if (getIntent().hasExtra("StartedFromMenu")) {
            // The extra is read only when present, so startedFromMenu keeps its false default
            // otherwise.
            startedFromMenu = getIntent().getExtras().getBoolean("StartedFromMenu");
            Log.i("SpaApp", "SplashActivity startedFromMenu " + startedFromMenu);
        }

        //Take full brightness in splash screen
        CommonUtils.makeFullBrightness(this);

        // Must be set before any alert path runs, because showAlert relies on this static field.
        context = this;

        this.setContentView(R.layout.splash_screen);

        CommonUtils.hideStatusBar(this);

        isFirstTimeLaunch = UserSharedPreferences.getInstance(getApplicationContext()).getBoolean("is_launch_first_time", true);
        noNeedForInternet = getResources().getBoolean(R.bool.no_need_for_internet);
        // Optimistically marks the connection available; NetTask or the cached file fallback later
        // overwrites it with the real result.
        UserSharedPreferences.getInstance(getApplicationContext()).putBoolean("internet_connection_available", true);

        //checking the network and alert the user if it is still not available
        if (!isFirstTimeLaunch && noNeedForInternet || CommonUtils.isNetworkAvailable(SplashActivity.this)) {
            // A repeat launch with offline use allowed skips the alert even with no network, and
            // the host lookup then decides how to continue.
            searchApiMachine();
        } else {
            showNoInternetAlert();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CommonUtils.sendScreenNameToAnalytics(this, "App startup");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Resolves a hostname off the UI thread to test reachability; any lookup failure yields null
     * instead of an address.
     */
    private class NetTask extends  AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                InetAddress addr = InetAddress.getByName(params[0]);
                return addr.getHostAddress();
            } catch (UnknownHostException e) {
                try {
                    throw new UnknownHostException(
                            params[0].equals(getResources().getString(R.string.url_check_google)) ?
                            "No Internet Connection to " + params[0] : "");
                } catch (UnknownHostException e1) {
                    return null;
                }
            }
        }

        @Override
        protected void onPostExecute(String ip) {
            // A failed lookup only stops a first launch; later launches record the connection as
            // unavailable and carry on offline.
            if (ip == null && isFirstTimeLaunch) {
                showNoInternetAlert();
            }
            else {
                UserSharedPreferences.getInstance(getApplicationContext()).putBoolean("internet_connection_available", (ip != null));
                // Set after any result that reaches here, so continueCreate and startApplication
                // can take their offline branches.
                noNeedForInternet = true;
                continueCreate();
            }
        }
    }

    private void searchMachine(String url) {
        new NetTask().execute(url);
    }

    private void searchApiMachine() {
        searchMachine(getResources().getString(R.string.url_check_apimachine));
    }

    private void continueCreate() {
        // First tap on the image sets the halt flag; once loading is complete, a tap on a halted
        // launch clears it and opens the intro screen.
        findViewById(R.id.imageView_Splash).setOnClickListener(new  View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!UserSharedPreferences.getInstance(SplashActivity.this).getBoolean("is_launch_halted")) {
                    UserSharedPreferences.getInstance(getApplicationContext()).putBoolean("is_launch_halted", true);
                }
                else if (loadingProcessComplete) {
                    UserSharedPreferences.getInstance(getApplicationContext()).putBoolean("is_launch_halted", false);
                    callScreen();
                }
            }
        });

        //textView_Splash Show the messages for the splash screen
        textView_Splash = (TextView)findViewById(R.id.textView_Splash);

        showUpdateStatus = getResources().getBoolean(R.bool.show_update_status);
        if (!showUpdateStatus) {
            textView_Splash.setVisibility(View.GONE);
        }

        if (showUpdateStatus) {
            // With update status shown, the launch starts halted so the user can read the messages
            // and must tap to continue.
            UserSharedPreferences.getInstance(getApplicationContext()).putBoolean("is_launch_halted", true);
        }

        // Forwards text broadcast by UpdateService into the splash status text; onDestroy
        // unregisters it.
        updateStringReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showSplashString(intent.getStringExtra("text"));
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(updateStringReceiver,
                new IntentFilter(UpdateService.BroadcastUpdateString));

        // Online, the flow goes to GetAppIdsActivity, whose result arrives in onActivityResult as
        // request 1111; offline it goes straight to startApplication when allowed.
        if (CommonUtils.isNetworkAvailable(SplashActivity.this)) {
            Intent intentGetAppIds = new Intent(this, GetAppIdsActivity.class);
            intentGetAppIds.putExtra("StartedFromMenu", startedFromMenu);
            startActivityForResult(intentGetAppIds, 1111);
        }

        else if (!isFirstTimeLaunch && noNeedForInternet) {
            startApplication();
        }
    }

    private void checkCritcalUpdateVersion() {
        // A missing, empty or literal "null" stored version means no critical update is required,
        // so the flow moves on to the login check.
        if (!prefs.contains("criticalUpdateVersion") || prefs.getString("criticalUpdateVersion", "").isEmpty()
                || prefs.getString("criticalUpdateVersion", "").equals("null")) {
            checkLogin();
            return;
        }

        try {
            // Dots are stripped and the rest is read as an integer: "1.2.12" becomes 1212, higher
            // than 1211 from "1.2.11", so the update alert is shown.
            int criticalUpdateVersion = Integer.parseInt(prefs.getString("criticalUpdateVersion", "").replace(".", ""));
            int versionCode = Integer.parseInt("1.2.11".replace(".", ""));
            Log.i("SpaApp", "checkCritcalUpdateVersion 1.2.11 " + criticalUpdateVersion + " " + versionCode);
            if (versionCode < criticalUpdateVersion) {
                updateNeededAlert();
            } else {
                checkLogin();
            }
        }
        catch (NumberFormatException e) {
            // A version string that is not numeric after removing dots is ignored and the flow
            // continues.
            checkLogin();
        }
    }

    private void checkLogin()
    {
        // Only the exact string "true" enables registration; any other value or a missing key
        // skips the login screen.
        String registerPageEnabled = prefs.getString("registration page", "false");
        boolean isPageEnabled = registerPageEnabled.equals("true");
        // Login is requested only while no serial key has been stored; its result returns as
        // request 1113.
        if (!UserSharedPreferences.getInstance(this).getBoolean(UserSharedPreferences.IS_SERIAL_KEY_ADDED) && isPageEnabled) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, 1113);
        } else {
            initApplicationLogic();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        super.onActivityResult(requestCode, resultCode, dataIntent);
        if (showLog) Log.i("SpaApp", "onActivityResult " + requestCode + " " + resultCode);
        // A cancelled settings fetch can still count as success when all four cached JSON files
        // exist; the app then runs offline from the cache.
        if (resultCode == RESULT_CANCELED && requestCode == 1112) {
            final File portraitJsonFile = new File(FileCache.getCachePath(AppSettingsActivity.JSONFILE));
            final File calculatorJsonFile = new File(FileCache.getCachePath(CalculatorCacheDownloader.JSONFILE));
            final File inspirationJsonFile = new File(FileCache.getCachePath(InspirationCacheDownloader.JSONFILE));
            final File productsJsonFile = new File(FileCache.getCachePath(ProductCacheDownloader.JSONFILE));
            if (portraitJsonFile.exists() && calculatorJsonFile.exists() && inspirationJsonFile.exists() && productsJsonFile.exists()) {
                UserSharedPreferences.getInstance(getApplicationContext()).putBoolean("internet_connection_available", false);
                noNeedForInternet = true;
                // Rewriting resultCode lets the cached case fall through into the normal 1112
                // handling below.
                resultCode = RESULT_OK;
            }
        }
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1111) {
                // The connection is checked again here because it may have dropped while
                // GetAppIdsActivity was open.
                if (CommonUtils.isNetworkAvailable(SplashActivity.this)) {
                    Intent AppSettingsClass = new Intent(this, AppSettingsActivity.class);
                    startActivityForResult(AppSettingsClass, 1112);
                }
                else if (!isFirstTimeLaunch && noNeedForInternet) {
                    startApplication();
                }
            }
            if (requestCode == 1112)
            {
                CustomViewConstants.loadFonts(this);

                // prefs is assigned only here, after settings are fetched;
                // checkCritcalUpdateVersion and checkLogin depend on it.
                prefs = WhiteLabelApplication.getSharedPreferences();
                String feedbackAllowed = prefs.getString("feedbackAllowed", "false");
                if (feedbackAllowed.equals("true")) {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("FeedbackAllowed enabled"));
                    if (showLog) Log.i("SpaApp", "SplashActivity feedbackAllowed reached");
                }
                checkCritcalUpdateVersion();
            }
            if (requestCode == 1113) initApplicationLogic();

        }
        else {
            // Any non-OK result from any request, after the cache fallback, ends in the
            // no-internet alert, which closes the activity.
            showNoInternetAlert();
        }

    }

    public void initApplicationLogic() {

        // The demo check needs a network; without one an alert is shown and dismissing it finishes
        // the activity.
        if( Integer.parseInt(getString(R.string.demo_version_enabled)) == ENABLED_DEMO_VERSION) {
            if(CommonUtils.isNetworkAvailable(SplashActivity.this)) {
                new DemoCheckTask().execute();
            }
            else {
                showAlert(getString(R.string.alert_on_network_not_available));
            }
        }
        else {
            startApplication();
        }
    }

    @Override
    protected void onDestroy() {
        // Only a connected service is unbound: updateService is set in onServiceConnected, so it
        // stays null if binding never completed.
        if (updateService != null) {
            updateService.removeListener(updateServiceListener);
            unbindService(updateServiceConnection);
            this.updateService = null;
        }

        // Assumes continueCreate registered the receiver; the two must stay paired.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateStringReceiver);

        super.onDestroy();
    }

    /**
     * Runs once the UpdateService binder is available, since it calls startUpdate through
     * updateService.
     */
    private AsyncTask<Void, Void, Boolean> initTask = new AsyncTask<Void, Void, Boolean>() {

        @Override
        protected Boolean doInBackground(Void... ignored) {
            final long startTime = System.currentTimeMillis();
            try {
                ColorDBHelper.deployDatabase(getApplicationContext());
                // When the delay resource is "1", the minimum display time comes from
                // DisplaySplashForSecond, read as seconds.
                if (getString(R.string.delay_splash_screen).equals("1")) MINIMUM_DISPLAY_TIME = Integer.parseInt(getString(R.string.DisplaySplashForSecond));
                try {
                    // The update is started and the wait begins while holding the lock;
                    // onUpdateFinished must take the same lock to notify, which releases the wait.
                    synchronized (updateMonitor) {
                        updateService.startUpdate();
                        updateMonitor.wait();
                    }
                    final long elapsed = System.currentTimeMillis() - startTime;

                    // keep the splash screen visible for the minimum time on first launch
                    if (isFirstTimeLaunch && elapsed < MINIMUM_DISPLAY_TIME * 1000) {
                        try {
                            Thread.sleep(MINIMUM_DISPLAY_TIME * 1000 - elapsed);
                        } catch (InterruptedException e) {
                            if (showLog) Log.i("SpaApp", "InterruptedException " + e, e);
                            return null;
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    if (showLog) Log.i("SpaApp", "Exception " + e, e);
                    return null;
                }
            }
            catch (Error e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                if (showLog) Log.i("SpaApp", "SplashActivity - ColorDBHelper.deployDatabase catch Error " + e, e);
                return false;
            }
			catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                if (showLog) Log.i("SpaApp", "SplashActivity - ColorDBHelper.deployDatabase catch Exception " + e, e);
                return false;
            }
            if (showLog) Log.i("SpaApp", "No Error return true");
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (showLog) Log.i("SpaApp", "initTask onPostExecute " + (result == null));
            // Only a true result marks loading complete and moves on; any other result ends in an
            // alert that finishes the activity when dismissed.
            if ( result != null && result ){
                loadingProcessComplete = true;
                callNextScreen();
                return;
            }
            else if( result != null && (result == null || result) ) {
                showServerErrorAlert();
                return;
            }
            else {
                showAlert(getString(R.string.alert_opening_camera_error));
                return;
            }
        }
    };

    private void callNextScreen() {
        if (loadingProcessComplete) {
            // The progress bar was shown by startApplication and is hidden before the screen
            // changes.
            CustomProgressbar.hideProgressBar();

            if(showUpdateStatus){
                Toast.makeText(getBaseContext(), "Click on image to continue", Toast.LENGTH_LONG).show();
            }
            callScreen();
        }
    }

    private void callScreen()
    {
        // Read before the first-launch flag is cleared; a halted launch stays on the splash until
        // the image tap handler calls this again.
        Boolean launchIsHalted = UserSharedPreferences.getInstance(this).getBoolean("is_launch_halted");
        // Clearing this flag means later launches may skip the internet alert and the minimum
        // display time.
        UserSharedPreferences.getInstance(getApplicationContext()).putBoolean("is_launch_first_time", false);

        if( !launchIsHalted) {
            Intent intent = new Intent (getApplicationContext(), IntroActivity.class);
            startActivity(intent);
            // The splash is finished so Back from the intro screen does not return to it.
            finish();
        }
    }

    private ServiceConnection updateServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            updateService = (UpdateService.LocalBinder) service;
            updateService.addListener(updateServiceListener);

            // The task starts here because it needs the binder assigned just above and the
            // listener registered for the finish notification.
            initTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The background task is cancelled if the service goes away before the update
            // completes.
            initTask.cancel(true);
        }};

    private UpdateService.LocalBinder updateService;

    private void startApplication() {
        // Loading data needs both a network now and a successful reachability result stored
        // earlier.
        if( CommonUtils.isNetworkAvailable(getApplicationContext()) &&
                 UserSharedPreferences.getInstance(getApplicationContext()).getBoolean("internet_connection_available", false) ) {

            CustomProgressbar.showProgressBar(this, false, getString(R.string.loading_data));

            Intent intent = new Intent(this, UpdateService.class);
            // Binding is asynchronous; the rest of loading continues in onServiceConnected.
            bindService(intent, updateServiceConnection, BIND_AUTO_CREATE);

            try {
                startService(new Intent(this, FetchCapsureColorsService.class));
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.i("SpaApp", "Start fetchColorServiceIntent Exception: " + e, e);
                return;
            }

        }
        else if( !isFirstTimeLaunch && noNeedForInternet ) {
            // Offline repeat launches clear the halt flag so callScreen opens the intro screen at
            // once, skipping the update service.
            UserSharedPreferences.getInstance(getApplicationContext()).putBoolean("is_launch_halted", false);
            callScreen();
        };
    }

    private UpdateService.Listener updateServiceListener = new UpdateService.Listener() {

        @Override
        public void onUpdateStarted() {
            if (showLog) Log.i("SpaApp", "initTask onUpdateStarted");

            showSplashString("Update started");
        }

        @Override
        public void onUpdateFinished() {
            if (showLog) Log.i("SpaApp", "initTask onUpdateFinished");
            // Wakes initTask's background thread, which is waiting on this monitor after calling
            // startUpdate.
            synchronized (updateMonitor) {
                updateMonitor.notifyAll();
            }
            showSplashString("Update finished");
        }

        @Override
        public void onInternetConnectionFailed() {
            if (showLog) Log.i("SpaApp", "initTask onInternetConnectionFailed");

        }
    };

    public void showSplashString(String text) {

        // Messages accumulate one per line: "Update started" followed by "Update finished" shows
        // both on separate lines.
        updateString += (updateString.isEmpty() ? "" : "\n")
                + text;
        // Text that arrives before continueCreate finds the view is still stored and appears with
        // the next message.
        if (textView_Splash != null && !updateString.isEmpty())
            textView_Splash.setText(updateString);
    }

    //inner class for call webService(DemoCheck)
    private class DemoCheckTask extends AsyncTask<String, Void, DemoCheckResponse>
    {
        protected void onPreExecute() {
            CustomProgressbar.showProgressBar(SplashActivity.this, false);
        }

        protected DemoCheckResponse doInBackground(String... params) {
            DemoCheckResponse demoResponse = null;
            try
            {
                demoResponse = WebServiceManager.getInstance(SplashActivity.this).getDemoCheckResponse(getResources().getString(R.string.democheck_url));
            } catch(Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
            return demoResponse;
        }

        protected void  onPostExecute(DemoCheckResponse result) {
            // A missing or empty timestamp closes the splash without any message.
            if(result != null && result.timestamp != null && result.timestamp.length() > 0)
            {
                checkWithFixedDateImplementation(result.timestamp);
            }
            else
            {
                CustomProgressbar.hideProgressBar();
                finish();
            }
        }

        //this implementation depends on the predefined demo_version_starting_date timestamp.
        public void checkWithFixedDateImplementation(String timestamp) {
            // demo_version_starting_date in string file
            LoggingFunctions.syso(getString(R.string.demo_version_starting_date));
            Long fixedTimes = CommonUtils.getDateMillies(getString(R.string.demo_version_starting_date));

            long expirationInDays = Long.parseLong(getString(R.string.demo_version_period_in_days));
            // Days are converted to milliseconds with long arithmetic: 30 days gives 30 ×
            // 86,400,000 = 2,592,000,000 ms.
            Long expierationTimeInMillis = Long.valueOf(expirationInDays * 24L * 60 * 60 * 1000);
            // The demo expires once the server time reaches the fixed start date plus the period;
            // otherwise loading continues.
            if((fixedTimes + expierationTimeInMillis) <= CommonUtils.getDateMillies(timestamp))
            {
                CustomProgressbar.hideProgressBar();
                showAlert(getString(R.string.demo_version_expire_message));
            }
            else
            {
                startApplication();
            }
        }

        //this need to be save application first start date in prefrences
        public void checkWithApplicationStartDateImplementation(String timestamp) {
            Long demoTimes = UserSharedPreferences.getInstance(SplashActivity.this).getLong(UserSharedPreferences.KEYS_DEMO_TIMES_MILLIES);

            // A stored value of 0 means no start was recorded, so the server timestamp becomes the
            // start and the app runs.
            if(demoTimes.longValue() == 0)
            {
                UserSharedPreferences.getInstance(SplashActivity.this).putLong(UserSharedPreferences.KEYS_DEMO_TIMES_MILLIES, CommonUtils.getDateMillies(timestamp));
                startApplication();
            }
            else
            {
                int expirationInDays = Integer.parseInt(getString(R.string.demo_version_period_in_days));
				Long expierationTimeInMillis = Long.valueOf(expirationInDays * 24L * 60 * 60 * 1000);

                if((demoTimes + expierationTimeInMillis) <= CommonUtils.getDateMillies(timestamp))
                {
                    showAlert(getString(R.string.demo_version_expire_message));
                }
                else
                {
                    startApplication();
                }
            }
        }
    }

    private void showNoInternetAlert() {

        CustomProgressbar.hideProgressBar();

        // Dismissing the dialog or pressing the first button closes the app; the second button
        // starts a new SplashActivity and finishes this one to retry.
        CommonUtils.alertNetworkConnection(this, new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        }, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(SplashActivity.this, SplashActivity.class);
                startActivity(intent);
                SplashActivity.this.finish();
            }
        });
    }

    private void updateNeededAlert() {

        // Not cancellable, so the user cannot back out of the required-update message without
        // dismissing it, which still finishes the activity.
        showAlert(getString(R.string.alert_update_needed), false);
    }

    private void showServerErrorAlert() {

        showAlert(getString(R.string.server_error));
    }

    private void showAlert(String text) {

        showAlert(text, true);
    }

    private void showAlert(String text, boolean cancellable) {

        CustomProgressbar.hideProgressBar();

        final AlertDialog alertDialog = CommonUtils.createAlertDialog(this, null, text, null, null, null);
        alertDialog.setCancelable(cancellable);
        // Every alert from this method ends the splash screen when dismissed.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        try
        {
            if(context != null)
            {
                ((Activity)context).runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        alertDialog.show();
                    }
                });
            }
            else
            {
                // A null context is reported to Crashlytics and no dialog is shown.
                throw(new Exception("SplashActivity.java showAlert : context == null"));
            }
        } catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
