/*
 * Fetches this app's settings as JSON, copies each top-level key into shared preferences, then
 * finishes with RESULT_OK or RESULT_CANCELED. Control runs from onCreate to GetAppSettingsTask,
 * whose onPostExecute calls either setAppSettings or appSettingsAreSet(false); both paths end in
 * finish. On success a second background task posts device details and the settings JSON back to
 * the server, and its outcome is ignored. On failure the error strings gathered in the first task
 * go to a connection-status task. Both tasks write the shared jsonObject field.
 */
package com.evvotec.android.screens.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.cache.DownloadFile;
import com.evvotec.android.cache.FileCache;
import com.evvotec.android.utils.AppConstant;
import com.evvotec.android.utils.CommonUtils;

import java.io.File;
import java.net.UnknownHostException;
import java.util.Iterator;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class AppSettingsActivity extends Activity {
    /**
     * Written first by GetAppSettingsTask with the downloaded settings, then overwritten by
     * SendMobileAppInformationsTask with its request body.
     */
    private JSONObject jsonObject;
    private SharedPreferences prefs = WhiteLabelApplication.getSharedPreferences();
    private String appId;
    public static String JSONFILE = "AppSettings.json";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before either task starts, since both request URLs append it.
        this.appId = WhiteLabelApplication.getInstance().getAppId();
        new GetAppSettingsTask().execute();
    }

    private class GetAppSettingsTask extends AsyncTask<Void, Void, JSONObject> {

        @Override protected void onPreExecute() {
        }

        /**
         * Filled only by the catch blocks; if the download throws nothing but leaves no file, it
         * stays null and is still passed on in onPostExecute.
         */
        String[] paramString = null;

        @Override protected JSONObject doInBackground(Void... params) {
            jsonObject = null;
            String url = "";
            try {
                url = getResources().getString(R.string.api_calls_base_url) + "v2/appsettings?appid=" + appId;
                String fileName = FileCache.getCachePath(JSONFILE);
                File file = new File(fileName);

                // The result is parsed only if the cache file exists after the download call;
                // otherwise jsonObject stays null and the screen cancels.
                DownloadFile.getFile(url, fileName);
                if (file.exists())
                    jsonObject = FileCache.getJSONFromFile(fileName);
            } catch (UnknownHostException e) {
                // Splits the message into lines after the URL: a message "a\nb" gives paramString
                // of {url, "a", "b"}.
                String[] first = e.getMessage().split("\n");
                int i = first.length;
                paramString = new String[i + 1];
                paramString[0] = url;
                if (i > 0) {
                    for (int j = 0; j < i; j++) {
                        paramString[j + 1] = first[j];
                    }
                }
                Log.i("SpaApp", "AppSettingsActivity GetAppSettingsTask UnknownHostException " + e, e);
            } catch (Exception e) {
                // Slot 0 holds the URL, slot 1 the message, then one slot per stack frame: three
                // frames give an array of length 5.
                StackTraceElement[] stackTraceElements = e.getStackTrace();
                int i = stackTraceElements.length;
                paramString = new String[i + 2];
                paramString[0] = url;
                paramString[1] = e.getMessage();
                if (i > 0) {
                    for (int j = 0; j < i; j++) {
                        paramString[j + 2] = stackTraceElements[j].toString();
                    }
                }

                Log.i("SpaApp", "AppSettingsActivity GetAppSettingsTask Exception " + e, e);
            }
            return jsonObject;
        }

        @Override protected void onPostExecute(JSONObject result) {
            // Logs true when the download produced nothing.
            Log.i("SpaApp", "GetAppSettingsTask result " + (result == null));
            if (result != null)
                setAppSettings(result);
            else {
                new CommonUtils.SendUrlConnectionStatusTask().execute(paramString);
                appSettingsAreSet(Boolean.FALSE);
            }
        }
    }

    private void setAppSettings(JSONObject jsonObject) {
        Iterator<String> iterator = jsonObject.keys();
        try {
            SharedPreferences.Editor editor = prefs.edit();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // getString coerces non-string values, so numbers and nested values are stored in
                // their string form.
                String value = jsonObject.getString(key);
                editor.putString(key, value);
            }
            // Reached only if every key was copied; on an exception the editor is never applied,
            // so no partial set of keys is stored.
            editor.apply();
            // The whole settings JSON is passed on so the upload can include it.
            appSettingsAreSet(Boolean.TRUE, jsonObject.toString());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i("SpaApp", "AppSettingsActivity setAppSettings Exception " + e, e);
            appSettingsAreSet(Boolean.FALSE);
        }
    }

    private void appSettingsAreSet(Boolean ok) {
        appSettingsAreSet(ok, "");
    }

    private void appSettingsAreSet(Boolean ok, String jsonString) {
        if (ok) {
            // The upload is started before finish and runs on its own; setResult does not wait for
            // it.
            new SendMobileAppInformationsTask(jsonString).execute();
        }
        Log.i("SpaApp", "AppSettingsActivity appSettingsAreSet " + ok + " " + (ok ? "RESULT_OK" : "RESULT_CANCELED"));
        // The caller sees RESULT_OK only when the settings were stored in preferences.
        setResult(ok ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    private class SendMobileAppInformationsTask extends AsyncTask<Void, Void, Boolean> {

        private String jsonString;

        private SendMobileAppInformationsTask(String jsonString) {
            this.jsonString = jsonString;
        }

        @Override protected void onPreExecute() {
        }

        @Override protected Boolean doInBackground(Void... params) {
            try {
                String url = getResources().getString(R.string.api_calls_base_url) + "v2/apps/" + appId + "/mobileAppInformations";

                jsonObject = new JSONObject();
                jsonObject.put("Id", appId);
                jsonObject.put("OperatingSystem", "Android");
                jsonObject.put("ApplicationType", "SPA");
                // AppConstant.version must parse as a float; if it doesn't, the catch below
                // records the error and nothing is posted.
                jsonObject.put("CoreVersion", Float.parseFloat(AppConstant.version));
                jsonObject.put("DeviceInfo", getDeviceName() + " (" + getAndroidVersion() + ")");
                jsonObject.put("AppSettings", jsonString);

                HttpPost request = new HttpPost(url);
                StringEntity entity = new StringEntity(jsonObject.toString(), HTTP.UTF_8);
                entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

                request.setEntity(entity);

                HttpClient httpClient = new DefaultHttpClient();
                try {
                    httpClient.execute(request);
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.i("SpaApp", "SendMobileAppInformationsTask Exception" + e, e);
            }
            // Always returns true; failures are only recorded and logged, and onPostExecute
            // ignores the value.
            return true;
        }

        @Override protected void onPostExecute(Boolean bool) {
        }
    }

    private String getAndroidVersion() {
        return android.os.Build.VERSION.RELEASE + " (" + android.os.Build.VERSION.SDK_INT + ")";
    }

    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // With manufacturer "Acme" and model "Acme X1" this gives "Acme X1"; with model "X1" it
        // gives the capitalized manufacturer followed by " X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Uppercases the first letter after the start or after any whitespace and leaves other letters
     * as they are: "foo bar" becomes "Foo Bar", and "1abc" becomes "1Abc" because the flag holds
     * until a letter is seen. Null or empty input is returned unchanged.
     */
    private String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }

    /**
     * Overridden empty without calling super, so this activity saves no instance state.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
    }
}
