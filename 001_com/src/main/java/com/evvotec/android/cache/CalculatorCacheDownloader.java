/*
 * Downloads the calculator JSON for the current app into the cache directory, then fetches the
 * category and product images it lists. When an earlier download date exists and the local file is
 * present, downloadInBackground asks only for changes since that timestamp and first copies the
 * current file to a temp backup. An empty reply puts that copy back, and an exception in the main
 * flow restores it through restoreBackup. download() sets the preferences name that every date
 * lookup reads, then hands over to the inherited download. A failing image stage makes the result
 * false but does not stop the later stages.
 */
package com.evvotec.android.cache;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.utils.FileUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CalculatorCacheDownloader is a class to download and store the calculator data
 */
public class CalculatorCacheDownloader extends CacheDownloader {
    /**
     * Copied from CacheDownloader.showLog when the object is built and gates only the verbose
     * logs; exception logs below are written regardless.
     */
    private boolean showLog = CacheDownloader.showLog;

    // File name
    static public String JSONFILE = "CalculatorCache.json";
    /**
     * Both names go through FileCache.getCachePath, so the JSON and its temp backup sit side by
     * side in the app's cache/ subdirectory.
     */
    static public String TEMPFILE = "CalculatorCache.temp";

    @Override
    public void download() {
        if (showLog) Log.i("SpaApp","CalculatorCacheDownloader download()");
        // The name is set before super.download() so that the last-download date and timestamp
        // lookups in downloadInBackground read this downloader's own entries.
        setDownloaderPreferencesName("Calculator");
        super.download();
    }

    @Override
    protected boolean downloadInBackground() {
        if (showLog) Log.i("SpaApp","CalculatorCacheDownloader started");
        WhiteLabelApplication app = WhiteLabelApplication.getInstance();

        // Get calculator.json
        String jsonCalculatorUrl;

        // Define local names
        String localJsonFilePath = FileCache.getCachePath(JSONFILE);
        String localTempFilePath = FileCache.getCachePath(TEMPFILE);
        boolean ret = false;
        boolean backedUp = false;

        try {
            String baseUrl = app.getResources().getString(R.string.api_calls_base_url);
            jsonCalculatorUrl= baseUrl + "calculator?appId=" + app.getAppId();

            if (showLog) Log.i("SpaApp","CalculatorCacheDownloader url " + jsonCalculatorUrl + " " + CommonUtils.getLastDownloadDate(getDownloaderPreferencesName()).equals(0));
            File jsonFile = new File(localJsonFilePath);

            if (showLog) Log.i("SpaApp","CalculatorCacheDownloader (jsonFile.exists()) " + jsonFile.exists());
            // If downloaded before -> only request the updates and keep a backup of the current file
            if ((CommonUtils.getLastDownloadDate(getDownloaderPreferencesName()) != 0) && (jsonFile.exists())) {
                // The backup is taken before the download overwrites the JSON file; if copying
                // fails, the method returns false before any request is sent and the current file
                // stays as it was.
                jsonCalculatorUrl += "&lastUpdated=" + CommonUtils.getLastDownloadDateTimeStamp(getDownloaderPreferencesName());

                try {
                    FileUtils.copy(localJsonFilePath, localTempFilePath);
                    backedUp = true;
                } catch (IOException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    return ret;
                }

            }

            if (showLog) Log.i("SpaApp","CalculatorCacheDownloader url " + jsonCalculatorUrl + " " + CommonUtils.getLastDownloadDateTimeStamp(getDownloaderPreferencesName()));

            sendBroadcastString("Load calculator started : " +jsonCalculatorUrl);


            // On a non-200 reply DownloadFile leaves the file unchanged and raises nothing, so the
            // string read next is the previous JSON; if no file exists yet, reading it throws and
            // the outer catch returns false.
            DownloadFile.getFile(jsonCalculatorUrl, localJsonFilePath);
            String s = FileCache.getStringFromFile(localJsonFilePath);
            if (showLog) Log.i("SpaApp","CalculatorCacheDownloader contents is empty? "+s.isEmpty() + " " + s);
            setContentsIsEmpty(s.isEmpty());

            // If the response is empty -> restore the temp file; success only if downloaded before
            if (s.isEmpty()) {

                try {
                    FileUtils.copy(localTempFilePath, localJsonFilePath);
                    FileUtils.delete(localTempFilePath);
                } catch (IOException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    return ret;
                }

                // An empty reply counts as success only for an update, because the restored data
                // is then still there; a first download that returns nothing yields false.
                if (CommonUtils.getLastDownloadDate(getDownloaderPreferencesName()) != 0) {
                    ret = true;
                }

                return ret;
            }

            // Malformed JSON throws here and goes to the outer catch, which restores the backup if
            // one was made.
            JSONObject json = FileCache.getJSONFromFile(localJsonFilePath);

            // From here ret stays true only if none of the three image stages throws; each stage
            // runs even when an earlier one has failed.
            ret = true;

            // Load MainCategories images
            try {
                sendBroadcastString("Load maincategories started");
                this.downloadCategoryImages(CommonUtils.getJSONArrayFromJSONObject(json, "MainCategories"));
                sendBroadcastString("Load maincategories finished successful");
            }
            catch (Exception e) {
                Log.i("SpaApp", "CalculatorCacheDownloader downloadInBackground Exception: " + e, e);
                sendBroadcastString("Load maincategories failed");
                FirebaseCrashlytics.getInstance().recordException(e);
                ret = false;
            }

            // Load SubCategories images
            try {
                sendBroadcastString("Load subcategories started");
                this.downloadCategoryImages(CommonUtils.getJSONArrayFromJSONObject(json, "SubCategories"));
                sendBroadcastString("Load subcategories finished successful");
            }
            catch (Exception e) {
                Log.i("SpaApp", "CalculatorCacheDownloader downloadInBackground Exception: " + e, e);
                sendBroadcastString("Load subcategories failed");
                FirebaseCrashlytics.getInstance().recordException(e);
                ret = false;
            }

            // Load product images
            try {
                sendBroadcastString("Load products started");
                this.downloadProductImages(CommonUtils.getJSONArrayFromJSONObject(json, "Products"));
                sendBroadcastString("Load products finished successful");
            }
            catch (Exception e) {
                Log.i("SpaApp", "CalculatorCacheDownloader downloadInBackground Exception: " + e, e);
                sendBroadcastString("Load products failed");
                FirebaseCrashlytics.getInstance().recordException(e);
                ret = false;
            }
        }
        catch (Exception e) {
            Log.i("SpaApp", "CalculatorCacheDownloader downloadInBackground Exception: " + e, e);
            FirebaseCrashlytics.getInstance().recordException(e);
            ret = false;
            // backedUp is set only after the copy to the temp file succeeded, so a failed first
            // download has nothing to restore.
            if (backedUp) {
                // put the previous cache file back in place
                restoreBackup(localTempFilePath, localJsonFilePath);
            }
        }

        return ret;
    }

    /**
     * downloadCategoryImages - download category images
     */
    private void downloadCategoryImages(JSONArray jsonCategories) {
        if (showLog) Log.i("SpaApp","CalculatorCacheDownloader " + jsonCategories + " " + jsonCategories.length());

        String imageUrl = "";

        for (int i = 0; i < jsonCategories.length(); i++) {
            try {

                // Get image URL
                JSONObject jsonSubcategory = jsonCategories.getJSONObject(i);
                // Each element is an object whose first key names the category and whose value
                // holds imageUrl; an element with no keys makes next() throw
                // NoSuchElementException, which the catch below reports.
                String subCategoryName = jsonSubcategory.keys().next();
                JSONObject jsonProductQualities = jsonSubcategory.getJSONObject(subCategoryName);

                // Load category image
                imageUrl = jsonProductQualities.getString("imageUrl");
                if (showLog) Log.i("SpaApp","Voor download image " + imageUrl + " " + String.valueOf(System.currentTimeMillis()));
                // checkDownload() is FileCache's reload flag: when it is true the cached image is
                // deleted and fetched again, otherwise an existing cache file is reused. Cache
                // files are named by the last segment of the URL path.
                FileCache.getFile(imageUrl, checkDownload());
                if (showLog) Log.i("SpaApp","Na   download image " + imageUrl + " " + String.valueOf(System.currentTimeMillis()));

            }
            catch (Exception e) {
                Log.i("SpaApp", "downloadCategoryImages Exception: " + e, e);
                // The URL and the error message are sent to the server, and the loop goes on to
                // the next element.
                String[] param = {imageUrl, e.getMessage()};
                // Report the failed url to the server
                (new CommonUtils.SendUrlConnectionStatusTask()).execute(param);
            }
        }
    }

    /**
     * downloadProductImages - download product images
     */
    private void downloadProductImages(JSONArray jsonProducts) {
        if (showLog) Log.i("SpaApp","CalculatorCacheDownloader " + jsonProducts + " " + jsonProducts.length());

        String imageUrl = "";

        for (int i = 0; i < jsonProducts.length(); i++) {
            try {

                // Get item
                JSONObject jsonProduct = jsonProducts.getJSONObject(i);

                // Load product image
                imageUrl = CommonUtils.getStringFromJSONObject(jsonProduct, "ImageUrl");
                if (showLog) Log.i("SpaApp","Voor download image " + imageUrl + " " + String.valueOf(System.currentTimeMillis()));
                // Unlike the category images, product images use reload=false, so an image already
                // in the cache is not fetched again.
                FileCache.getFile(imageUrl);
                if (showLog) Log.i("SpaApp","Na   download image " + imageUrl + " " + String.valueOf(System.currentTimeMillis()));

            }
            catch (Exception e) {
                Log.i("SpaApp", "CalculatorCacheDownloader Exception: " + e, e);
                String[] param = {imageUrl, e.getMessage()};
                // Report the failed url to the server
                (new CommonUtils.SendUrlConnectionStatusTask()).execute(param);
            }
        }
    }
}
