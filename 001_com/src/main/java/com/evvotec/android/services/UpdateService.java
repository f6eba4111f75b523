/*
 * Downloads a colour catalogue of fandecks, stripes and colours from the server API and writes it
 * into local SQLite tables, reporting progress through local broadcasts and Listener callbacks. A
 * client binds, registers listeners on the LocalBinder and calls startUpdate, which runs an
 * UpdateTask on the thread pool. The task opens one transaction and asks loadAllFandecks for the
 * fandeck list. Only when that list calls for a reload does it empty the tables, fetch every strip
 * through loadAllStripes, and insert fandeck, stripe and colour rows with derived RGB, HSV, XYZ
 * and CMYK columns. The loaders pass results to doInBackground only through shared fields: the
 * three staging lists, deleteFandecks, loadFandecks, fandecksTimestamp and stripesLoaded.
 * Exceptions reaching a loader's catch block trigger up to three retries after five-second sleeps,
 * and the transaction commits only when the needed downloads completed.
 */
package com.evvotec.android.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.database.client.ColorDBHelper;
import com.evvotec.android.database.common.Utils;
import com.evvotec.android.localStorage.UserSharedPreferences;
import com.evvotec.android.screens.activities.SplashActivity;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.utils.StringUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background service, which updates application from server
 */
public class UpdateService extends Service {

    /**
     * Action of the local broadcasts that carry progress text in the "text" extra; receivers
     * register for this string.
     */
    public static String BroadcastUpdateString = "BroadcastUpdateString";
    /**
     * Gates every Log.i call; while false, none of the timing logs are written.
     */
    private boolean showLog = false;

    private WhiteLabelApplication app;
    private ColorDBHelper dbHelper;

    /**
     * Staging rows for the fandeck, stripe and color tables. They are filled on the worker thread
     * and replaced with new lists at the start of each run.
     */
    private ArrayList<ContentValues> fandecksArray;
    private ArrayList<ContentValues> stripesArray;
    private ArrayList<ContentValues> colorsArray;

    /**
     * A HashSet, so a listener added twice is notified once per event.
     */
    private Set<Listener> listeners = new HashSet<Listener>();
    private boolean isUpdating = false;
    /**
     * Non-null while a run is in progress; startUpdate ignores calls while it is set, and
     * onPostExecute clears it.
     */
    private UpdateTask task;

    /**
     * Preference name under which CommonUtils keeps the last download date used for incremental
     * requests.
     */
    private String downloaderPreferencesName = "Fandecks";
    private boolean deleteFandecks = false;
    private boolean loadFandecks = false;
    /**
     * Device time taken just before the fandeck request. It stays 0 unless an attempt built the
     * whole fandeck list, and it becomes the stored download date only after a commit.
     */
    private long fandecksTimestamp;
    /**
     * True only after one attempt parsed the full strip response.
     */
    private boolean stripesLoaded;

    /**
     * Created with the service, so on the main thread; posted runnables run there.
     */
    private Handler handler = new Handler();

    /**
     * Start of the current run, used only for the elapsed-time logs.
     */
    private long startTime;

    @Override
    public void onCreate() {
        super.onCreate();
        // The helper lives for the service's lifetime and is closed in onDestroy or onCancelled.
        dbHelper = new ColorDBHelper(this);

        app = (WhiteLabelApplication) getApplication();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but all of them act on this one service's task and
        // listeners.
        return new LocalBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (task != null) {
            // Cancelling only sets the interrupt flag and the cancelled state. The empty catch
            // blocks around the sleeps swallow the interrupt, so the running work continues.
            // The database is closed in onCancelled once that work has ended.
            task.cancel(true);
        } else {
            // No run is active, so nothing else is using the database and it can be closed at
            // once.
            dbHelper.close();
        }
    }

    /**
     * Runs all {@link #listeners} onUpdateStarted method
     */
    private void notifyUpdateStarted() {
        // Called from the worker thread; posting moves the listener callbacks onto the main
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Iterator i = listeners.iterator(); i.hasNext(); ) {
                    Listener l = (Listener) i.next();
                    l.onUpdateStarted();
                }
            }
        });
    }


    /**
     * Parses string to float, using dot notation
     *
     * @param str string to parse
     * @return float
     */
    private static float parseFloat(String str) {
        // Accepts comma decimals, so "12,5" gives 12.5. Text that is still not a number throws
        // NumberFormatException to the caller.
        return Float.valueOf(str.replace(',', '.'));
    }

    private void emptyDb(SQLiteDatabase db) {
        // With an empty where clause SQLiteDatabase.delete removes every row. Inside the run's
        // transaction these deletes roll back unless the run is marked successful.
        db.delete("fandeck", "", new String[]{});
        db.delete("stripe", "", new String[]{});
        db.delete("color", "", new String[]{});
    }


    private void sendBroadcastString(String theString) {
        Intent in = new Intent(BroadcastUpdateString);
        in.putExtra("text", theString);
        // The broadcast manager is obtained from SplashActivity.context rather than from this
        // service.
        LocalBroadcastManager.getInstance(SplashActivity.context).sendBroadcast(in);
    }

    private int nrOfTriesFandecks;

    /**
     * Entry point for a run: resets the retry count and the timestamp. If no attempt succeeds,
     * fandecksTimestamp is still 0, and that blocks the commit of a reload.
     */
    private void loadAllFandecks(SQLiteDatabase db) {
        nrOfTriesFandecks = 0;
        fandecksTimestamp = 0L;
        loadAllFandecks(db, false);
    }

    /**
     * Attempt counting: the first call has isRetry false and retries after any exception. The
     * counter then rises to 1, 2 and 3, and the retry made while it is 3 is the last. That gives
     * at most four attempts, each nested inside the previous attempt's catch. The early returns
     * for an unreadable, empty or unparseable body do not retry. db is only passed on to retries.
     */
    private void loadAllFandecks(SQLiteDatabase db, boolean isRetry) {
        if (isRetry) {
            nrOfTriesFandecks++;
        }
        // update fandecks
        deleteFandecks = false;
        // Each attempt starts with both flags cleared, so a retry does not inherit a reload
        // decision.
        loadFandecks = false;
        InputStream urlStream = null;
        try {
            // Defaults to true, so without a stored flag the first run asks for a full reload.
            loadFandecks = UserSharedPreferences.getInstance(getApplicationContext()).getBoolean("force_reload_of_fandecks", true);
            String queryString = "fandecks?appId=" + app.getAppId();
            String fandecksUrl = this.getApplicationContext().getResources().getString(R.string.api_calls_base_url) + queryString;
            if (showLog)
                Log.i("SpaApp", "UpdateTask fandecksUrl " + fandecksUrl);

            // Incremental mode: when no reload is forced and a download date exists, the request
            // asks only for fandecks changed since that date.
            if (!loadFandecks && CommonUtils.getLastDownloadDate(downloaderPreferencesName) != 0L) {
                fandecksUrl += "&lastUpdated=" + CommonUtils.getLastDownloadDateTimeStamp(downloaderPreferencesName);
                if (showLog)
                    Log.i("SpaApp", "UpdateTask fandecksUrl " + fandecksUrl);
            }
            URL url = new URL(fandecksUrl);
            sendBroadcastString("Load fandecks started : url " + url);
            long myTimestamp = new Date().getTime();
            urlStream = url.openStream();
            String urlResponse = "";

            try {
                urlResponse = IOUtils.toString(urlStream);
                if (showLog)
                    Log.i("SpaApp", "urlResponse " + urlResponse);
            } catch (Exception e) {
                // A failed read is recorded and the method returns with both flags false, so the
                // stored catalogue is kept and no retry happens.
                FirebaseCrashlytics.getInstance().recordException(e);
                if (showLog)
                    Log.i("SpaApp", "Exception urlResponse " + e, e);
                return;
            } finally {
                if (showLog)
                    Log.i("SpaApp", "Finally close stream");
                IOUtils.closeQuietly(urlStream);
            }

            if (showLog)
                Log.i("SpaApp", "UpdateTask fandecksUrl loaded " + String.valueOf(System.currentTimeMillis() - startTime));
            if (urlResponse.isEmpty()) {
                // An empty body is reported only when no download was ever recorded; either way
                // the method returns without marking a reload.
                if (CommonUtils.getLastDownloadDate(this.downloaderPreferencesName) == 0L) {
                    if (showLog) Log.i("SpaApp", "urlResponse is empty!!!");
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Response of " + fandecksUrl + " is empty!"));
                }
                return;
            }

            JSONObject myResult = null;
            try {
                myResult = new JSONObject(urlResponse);
            } catch (Exception e) {
                if (showLog) Log.i("SpaApp", "Exception response " + e, e);
                return;
            }

            // A missing "fandecks" key throws here, and the outer catch retries.
            JSONArray fandecks = myResult.getJSONArray("fandecks");
            // The existing tables are emptied only when fandecks are reloaded below.
            if (fandecks.length() > 0) {
                // Any returned fandeck forces a full reload, even in incremental mode. An empty
                // list with no force flag returns below before fandecksTimestamp is set, so the
                // stored date is not advanced.
                loadFandecks = true;
            }
            // Fandeck description preferences are cleared for every parsed response, whether or
            // not a reload follows.
            UserSharedPreferences.getInstanceForFandeckDescription(this).cleanAllPreferences();
            if (showLog)
                Log.i("SpaApp", "***** UpdateTask loadfandecks " + loadFandecks);
            if (loadFandecks == true) {
                UserSharedPreferences.getInstance(getApplicationContext()).clearTempSavedData();
                // The force flag is cleared and the download date is saved only after the update
                // has been committed.
                deleteFandecks = true;
            } else {
                if (showLog)
                    Log.i("SpaApp", "Na prepare fandecks " + String.valueOf(System.currentTimeMillis() - startTime));
                return;
            }
            // One staged row per fandeck. getLong, getString and getInt throw on missing keys and
            // send the attempt to the retry path.
            for (int i = 0; i < fandecks.length(); i++) {
                JSONObject fandeck = fandecks.getJSONObject(i);
                long id = fandeck.getLong("id");
                long lastupdate = CommonUtils.getDate(fandeck.getString("lastupdate"));
                int sortorder = fandeck.getInt("sortorder");

                ContentValues fandeckvalues = new ContentValues();
                fandeckvalues.put("_id", id);
                fandeckvalues.put("timestamp", lastupdate);
                fandeckvalues.put("name", fandeck.optString("name"));
                fandeckvalues.put("desc", fandeck.optString("description"));
                String cover = fandeck.optString("cover");
                if (cover.isEmpty()) {
                    // No cover in the list entry: the detail request also overwrites the row's
                    // name. After all its own retries fail it returns "", and the thumbnail then
                    // stays empty.
                    cover = loadFandeckNameAndCover(id, fandeckvalues);
                }

                fandeckvalues.put("sort_order", sortorder);
                // Empty thumbnail by default. It is replaced with the image bytes only if the
                // download succeeds, and a failed download is not retried.
                fandeckvalues.put("thumbnail", "");
                if (!StringUtil.isEmpty(cover)) {
                    if (showLog)
                        Log.i("SpaApp", "Voor download cover " + cover + " " + String.valueOf(System.currentTimeMillis() - startTime));
                    try {
                        byte[] image = Utils.downloadImage(cover);
                        fandeckvalues.put("thumbnail", image);
                    } catch (Exception e2) {
                        if (showLog)
                            Log.i("SpaApp", "Error download cover" + e2, e2);
                    }
                    if (showLog)
                        Log.i("SpaApp", "Na   download cover " + cover + " " + String.valueOf(System.currentTimeMillis() - startTime));
                }
                fandecksArray.add(fandeckvalues);
                if (showLog)
                    Log.i("SpaApp", "UpdateTask loadfandecks " + id + " " + fandecksArray.size());
            }
            // Set only after the whole list was staged, so a nonzero value means this attempt
            // parsed every fandeck.
            fandecksTimestamp = myTimestamp;
            if (showLog)
                Log.i("SpaApp", "Na prepare fandecks " + String.valueOf(System.currentTimeMillis() - startTime));
        } catch (Exception e) {
            // If every attempt fails, fandecksTimestamp is still 0, so doInBackground rolls back
            // even when loadFandecks ended up true.
            sendBroadcastString("Load fandecks failed : Exception");
            if (isRetry == false || nrOfTriesFandecks < 3) {
                e.printStackTrace();
                delayedLoadAllFandecks(db);
            }
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(urlStream);
        }
    }

    private void delayedLoadAllFandecks(SQLiteDatabase db) {
        try {
            // Blocks the worker thread for 5000 ms while the run's transaction stays open.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
        }
        loadAllFandecks(db, true);
    }

    private int nrOfTriesStripes;

    /**
     * Resets the retry count and stripesLoaded, so only a successful attempt in this run can mark
     * the strips loaded.
     */
    private void loadAllStripes() {
        nrOfTriesStripes = 0;
        stripesLoaded = false;
        loadAllStripes(false);
    }

    /**
     * Fetches every colour of the app across all fandecks as one flat JSON array, then groups the
     * colours into stripes. The retry counting matches loadAllFandecks: at most four attempts.
     */
    private void loadAllStripes(boolean isRetry) {
        if (isRetry) {
            nrOfTriesStripes++;
        }
        if (showLog)
            Log.i("SpaApp", "start load of all stripes");
        InputStream urlStream = null;
        try {
            stripesArray.clear();
            colorsArray.clear();
            String stripesUrl = this.getResources().getString(R.string.api_calls_base_url) + "v2/apps/" + app.getAppId() + "/fandecks/0/strips/getAllByApplicationId2";
            if (showLog)
                Log.i("SpaApp", "UpdateTask stripesUrl " + stripesUrl);
            URL url = new URL(stripesUrl);
            sendBroadcastString("Load all stripes started : url " + url);
            urlStream = url.openStream();

            // The whole body must be a JSON array; anything else throws and is retried.
            JSONArray allStripes = new JSONArray(IOUtils.toString(urlStream));
            IOUtils.closeQuietly(urlStream);
            if (showLog)
                Log.i("SpaApp", "UpdateTask allStripes " + allStripes);

            // highest stripe id handed out so far
            long stripe_id = 0;
            Long fandeck_id;
            // The key is name@fandeckId, so equal strip names in different fandecks become
            // separate stripes. Example: entries (A,7), (B,7), (A,7), (A,9) produce stripes 1 for
            // A@7, 2 for B@7 and 3 for A@9, and colour stripeids 1, 2, 1, 3. Ids are local and
            // count up from 1 in order of first appearance.
            Map<String, Long> stripeMap = new HashMap<>();
            for (int i = 0; i < allStripes.length(); i++) {
                JSONObject color = allStripes.getJSONObject(i);
                ContentValues colorvalues = new ContentValues();
                // The fandeck id arrives as text; a non-numeric value throws and fails the whole
                // attempt.
                fandeck_id = Long.parseLong(color.getString("fandeckId"));
                String stripeName = color.getString("stripName");
                String stripeKey = stripeName + "@" + fandeck_id.toString();
                long current_stripe_id;
                if (!stripeMap.containsKey(stripeKey)) {
                    stripe_id++;
                    stripeMap.put(stripeKey, stripe_id);
                    ContentValues stripevalues = new ContentValues();
                    stripevalues.put("_id", stripe_id);
                    stripevalues.put("name", stripeName);
                    stripevalues.put("fandeckid", fandeck_id);
                    stripesArray.add(stripevalues);
                    current_stripe_id = stripe_id;
                } else {
                    current_stripe_id = stripeMap.get(stripeKey);
                }
                // pos is the index in the server array, so colours keep the server's order across
                // all fandecks.
                colorvalues.put("pos", i);
                colorvalues.put("stripeid", current_stripe_id);
                // getString makes name, code, RGB and LAB required: one missing field fails the
                // attempt. The optString fields below become "" when absent.
                colorvalues.put("color_name", color.getString("name"));
                colorvalues.put("color_code", color.getString("colorCode"));
                colorvalues.put("rgbstring", color.getString("colorRGB"));
                colorvalues.put("labstring", color.getString("colorLAB"));
                colorvalues.put("xyzstring", color.optString("colorXYZ"));
                colorvalues.put("cmykstring", color.optString("colorCMYK"));
                colorvalues.put("custom", color.optString("custom"));
                colorvalues.put("fandeckid", fandeck_id);
                colorsArray.add(colorvalues);
            }
            stripesLoaded = true;
        } catch (Exception e) {
            sendBroadcastString("Load fandecks failed : Exception");
            // Retries as loadAllFandecks does. Each attempt starts with empty lists, so a retry
            // does not add duplicate stripes and colors.
            if (isRetry == false || nrOfTriesStripes < 3) {
                e.printStackTrace();
                delayedLoadAllStripes();
            }
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(urlStream);
        }
    }

    private void delayedLoadAllStripes() {
        try {
            // Same 5000 ms pause as the fandeck retry, taken on the worker thread inside the open
            // transaction.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
        }
        loadAllStripes(true);
    }

    /**
     * Converts the staged strings of one colour row in place into numeric columns. RGB is required
     * as "R;G;B"; the XYZ and CMYK strings are optional.
     */
    private void prepareColorValue(ContentValues values) {
        String rgbstring = values.get("rgbstring").toString();
        String lab_lab_string = values.get("labstring").toString();
        String lab_xyz_string = values.get("xyzstring").toString();
        String lab_cmyk_string = values.get("cmykstring").toString();

        String[] rgbval = rgbstring.split(";");
        rgbval[0] = rgbval[0].trim();
        rgbval[1] = rgbval[1].trim();
        rgbval[2] = rgbval[2].trim();
        // Packs the components into one int without an alpha byte. Example: "255; 128; 0" gives
        // 255<<16 + 128<<8 + 0 = 16744448 (0xFF8000).
        int color = (Short.valueOf(rgbval[0]) << 16) + (Short.valueOf(rgbval[1]) << 8) + Short.valueOf(rgbval[2]);
        values.put("rgb", color);
        float[] hsv = new float[3];
        // colorToHSV gives hue in degrees and saturation and value in 0..1; for 255,128,0 that is
        // about 30.1, 1.0, 1.0.
        Color.colorToHSV(color, hsv);
        values.put("hsv_h", hsv[0]);
        values.put("hsv_s", hsv[1]);
        values.put("hsv_v", hsv[2]);

        // LAB doesnt exist anymore, Lab is now XYZ

        if (!lab_xyz_string.isEmpty()) {
            if (lab_xyz_string.length() > 1) {
                String[] labval = lab_xyz_string.split(";");
                if (labval.length == 3) {
                    values.put("lab_l", parseFloat(labval[0]));
                    values.put("lab_a", parseFloat(labval[1]));
                    values.put("lab_b", parseFloat(labval[2]));
                } else {
                    values.put("lab_l", 0);
                    values.put("lab_a", 0);
                    values.put("lab_b", 0);
                }
            }
        }
        // CMYK follows the same rule with four parts; any other count writes zeros.
        if (!lab_cmyk_string.isEmpty()) {
            if (lab_cmyk_string.length() > 1) {
                String[] labval = lab_cmyk_string.split(";");
                if (labval.length == 4) {
                    values.put("cmyk_c", parseFloat(labval[0]));
                    values.put("cmyk_m", parseFloat(labval[1]));
                    values.put("cmyk_y", parseFloat(labval[2]));
                    values.put("cmyk_k", parseFloat(labval[3]));
                } else {
                    values.put("cmyk_c", 0);
                    values.put("cmyk_m", 0);
                    values.put("cmyk_y", 0);
                    values.put("cmyk_k", 0);
                }
            }
        }
    }

    /**
     * Shared by all fandecks but reset per fandeck by the two-argument overload.
     */
    private int nrOfTriesFandeckCover;

    private String delayedLoadFandeckNameAndCover(long fandeckId, ContentValues values) {
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
        }
        return loadFandeckNameAndCover(fandeckId, values, true);
    }

    /**
     * Resets the counter so each fandeck gets its own four attempts.
     */
    private String loadFandeckNameAndCover(long fandeckId, ContentValues values) {
        nrOfTriesFandeckCover = 0;
        return loadFandeckNameAndCover(fandeckId, values, false);
    }

    /**
     * Fetches one fandeck's detail, writes its name into values and returns its cover. A retry's
     * result replaces the failed attempt's "", so the caller gets "" only when all attempts fail.
     */
    private String loadFandeckNameAndCover(long fandeckId, ContentValues values, boolean isRetry) {
        if (isRetry) {
            nrOfTriesFandeckCover++;
        }
        InputStream urlStream = null;
        String cover = "";
        try {
            String fandeckUrl = this.getApplicationContext().getResources().getString(R.string.api_calls_base_url) + "fandecks/" + fandeckId;
            if (showLog)
                Log.i("SpaApp", "UpdateTask fandeckUrl " + fandeckUrl);
            URL url = new URL(fandeckUrl);
            sendBroadcastString("Load fandeck started : url " + url);
            urlStream = url.openStream();

            JSONObject jsonFandeck = new JSONObject(IOUtils.toString(urlStream));
            IOUtils.closeQuietly(urlStream);
            if (showLog)
                Log.i("SpaApp", "UpdateTask fandeckUrl loaded " + String.valueOf(System.currentTimeMillis() - startTime));

            // The name is written before the cover is read, so an attempt that fails on the cover
            // has still changed the name.
            values.put("name", jsonFandeck.getString("name"));
            cover = jsonFandeck.getString("cover");
            sendBroadcastString("Load fandeck finished successful");
        } catch (Exception e) {
            sendBroadcastString("Load fandeck failed : Exception");
            if (isRetry == false || nrOfTriesFandeckCover < 3) {
                if (showLog)
                    Log.i("SpaApp", "Error at fandeck " + fandeckId);
                e.printStackTrace();
                cover = delayedLoadFandeckNameAndCover(fandeckId, values);
            }
        } finally {
            IOUtils.closeQuietly(urlStream);
        }
        return cover;
    }


    /**
     * Interface for listening {@link UpdateService} data update process
     */
    public interface Listener {

        /**
         * Posted to the main thread once per run, when doInBackground starts.
         */
        void onUpdateStarted();

        /**
         * When update service successfully finished update
         */
        void onUpdateFinished();

        /**
         * When the internet connection failed
         */
        void onInternetConnectionFailed();
    }

    /**
     * Local binder for startUpdate and adding Listener to service
     */
    public class LocalBinder extends Binder {

        /**
         * Starts a run only when none is active; calls made during a run are ignored.
         * THREAD_POOL_EXECUTOR keeps the task from queuing behind other AsyncTasks on the serial
         * executor.
         */
        public void startUpdate() {
            if (task == null) {
                task = new UpdateTask();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
            }
        }

        public void addListener(Listener listener) {
            listeners.add(listener);
        }

        public void removeListener(Listener listener) {
            listeners.remove(listener);
        }
    }

    /**
     * Runs one full update on a worker thread. The main-thread callbacks notify the listeners and
     * release the task slot.
     */
    private class UpdateTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... params) {

            // isUpdating is reset in onPostExecute, so listeners get onUpdateStarted for every
            // run.
            if (!isUpdating) {
                isUpdating = true;
                notifyUpdateStarted();
            }

            // Opened here and held for the whole run; it is closed only by onDestroy or
            // onCancelled.
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // update fandecks
            fandecksArray = new ArrayList<>();
            stripesArray = new ArrayList<>();
            colorsArray = new ArrayList<>();

            startTime = System.currentTimeMillis();
            // Everything from emptyDb to the last insert is one transaction, held open across all
            // downloads and retry sleeps.
            db.beginTransaction();
            loadAllFandecks(db);
            if (showLog)
                Log.i("SpaApp", "deleteFandecks : " + deleteFandecks + "; loadFandecks " + loadFandecks);

            // deleteFandecks is only true once the server returned parseable JSON with fandecks
            // to reload. Any earlier failure leaves the stored catalogue untouched.
            if (deleteFandecks == true) {
                if (showLog)
                    Log.i("SpaApp", "Voor empty db " + String.valueOf(System.currentTimeMillis() - startTime));
                emptyDb(db);
                if (showLog)
                    Log.i("SpaApp", "Na   empty db " + String.valueOf(System.currentTimeMillis() - startTime));
            }
            if (loadFandecks == true) {
                if (showLog)
                    Log.i("SpaApp", "Voor loadAllStripes " + String.valueOf(System.currentTimeMillis() - startTime));
                // Strips are fetched only when a reload was decided.
                loadAllStripes();
                if (showLog)
                    Log.i("SpaApp", "Na   loadAllStripes " + String.valueOf(System.currentTimeMillis() - startTime));
            }
            if (loadFandecks == true) {
                long fandeckId;
                // Ids of the fandecks staged in this run; stripes and colours of other fandecks
                // are skipped when inserting.
                ArrayList<Long> fin = new ArrayList<>();
                if (showLog)
                    Log.i("SpaApp", "UpdateTask voor fandecks to db " + String.valueOf(System.currentTimeMillis() - startTime));
                if (fandecksArray.size() > 0) {
                    for (int i = 0; i < fandecksArray.size(); i++) {
                        fandeckId = fandecksArray.get(i).getAsLong("_id");
                        fin.add(fandeckId);
                        if (showLog)
                            Log.i("SpaApp", "UpdateTask voor fandecks to db " + i + " " + fandecksArray.get(i).get("_id"));
                        db.insert("fandeck", null, fandecksArray.get(i));
                    }
                }
                if (showLog)
                    Log.i("SpaApp", "UpdateTask na   fandecks to db " + String.valueOf(System.currentTimeMillis() - startTime));

                if (showLog)
                    Log.i("SpaApp", "UpdateTask voor stripes  to db " + String.valueOf(System.currentTimeMillis() - startTime));
                if (stripesArray.size() > 0) {
                    for (int i = 0; i < stripesArray.size(); i++) {
                        ContentValues cv = stripesArray.get(i);
                        if (fin.contains(cv.getAsLong("fandeckid"))) {
                            db.insert("stripe", null, cv);
                        }
                    }
                }

                if (showLog)
                    Log.i("SpaApp", "UpdateTask na   stripes  to db " + String.valueOf(System.currentTimeMillis() - startTime));

                if (showLog)
                    Log.i("SpaApp", "UpdateTask voor prepare  to db " + String.valueOf(System.currentTimeMillis() - startTime));
                if (colorsArray.size() > 0) {
                    for (int i = 0; i < colorsArray.size(); i++) {
                        ContentValues cv = colorsArray.get(i);
                        if (fin.contains(cv.getAsLong("fandeckid"))) {
                            // Only colours that will be inserted are converted. The four raw
                            // strings are then removed, so the inserted row carries the derived
                            // numeric columns plus the remaining fields.
                            prepareColorValue(cv);
                            cv.remove("cmykstring");
                            cv.remove("labstring");
                            cv.remove("rgbstring");
                            cv.remove("xyzstring");
                        }
                    }
                }

                if (showLog)
                    Log.i("SpaApp", "UpdateTask na   prepare  to db " + String.valueOf(System.currentTimeMillis() - startTime));

                if (showLog)
                    Log.i("SpaApp", "UpdateTask voor colors   to db " + String.valueOf(System.currentTimeMillis() - startTime));
                // Runs after the conversion loop, so each inserted row already holds its rgb, hsv
                // and other derived values.
                if (colorsArray.size() > 0) {
                    for (int i = 0; i < colorsArray.size(); i++) {
                        ContentValues cv = colorsArray.get(i);
                        if (fin.contains(cv.getAsLong("fandeckid"))) {
                            db.insert("color", null, cv);
                        }
                    }
                }

                if (showLog)
                    Log.i("SpaApp", "UpdateTask na   colors   to db " + String.valueOf(System.currentTimeMillis() - startTime));
            }
            // The transaction is marked successful only when the database is still open and any
            // reload finished, so a failed download keeps the old tables. The force flag is
            // cleared and the download date is saved only after a committed reload.
            boolean committed = db.isOpen() && (loadFandecks == false || (fandecksTimestamp != 0L && stripesLoaded));
            if (committed) {
                db.setTransactionSuccessful();
            }
            // Ending without setTransactionSuccessful rolls back everything, including the deletes
            // from emptyDb.
            if (db.inTransaction()) {
                db.endTransaction();
            }
            if (committed && fandecksTimestamp != 0L) {
                UserSharedPreferences.getInstance(getApplicationContext()).putBoolean("force_reload_of_fandecks", false);
                CommonUtils.saveLastDownloadDate(downloaderPreferencesName, fandecksTimestamp);
            }
            // Sent whether or not the run committed.
            sendBroadcastString("Load fandecks finished successful");

            if (showLog)
                Log.i("SpaApp", "UpdateTask finished " + String.valueOf(System.currentTimeMillis() - startTime));
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            for (Iterator i = listeners.iterator(); i.hasNext(); ) {
                Listener l = (Listener) i.next();
                l.onInternetConnectionFailed();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            for (Iterator i = listeners.iterator(); i.hasNext(); ) {
                Listener l = (Listener) i.next();
                l.onUpdateFinished();
            }
            isUpdating = false;
            task = null;
        }

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
            dbHelper.close();
        }
    }
}
