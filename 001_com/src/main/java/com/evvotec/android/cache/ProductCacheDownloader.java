/*
 * Downloads the products JSON into the file cache and then fetches every product image it lists.
 * When a previous download date is recorded and the cache file exists, the request asks only for
 * changes since that date, and the current file is first copied to a temp file. An empty response
 * copies that backup back, and an exception in the outer try hands it to restoreBackup. Progress
 * is reported with sendBroadcastString, and the Products preferences name set in download keys
 * every last-download lookup.
 */
package com.evvotec.android.cache;

import android.content.res.Resources;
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

public class ProductCacheDownloader extends CacheDownloader {
    /**
     * Both names are turned into full paths with FileCache.getCachePath; during an incremental run
     * the temp file holds a copy of the previous cache.
     */
    public static String JSONFILE = "ProductCache.json";
    public static String TEMPFILE = "ProductCache.temp";
    /**
     * Copies the static CacheDownloader.showLog when the instance is created, so later changes to
     * the static do not reach this object.
     */
    private boolean showLog = CacheDownloader.showLog;
    public ProductCacheDownloader() {

    }

    @Override
    public void download() {
        if(showLog) Log.i("SpaApp", "ProductsCacheDownloader download()");
        // The name set here is what getDownloaderPreferencesName returns in downloadInBackground,
        // where it keys the last download date and timestamp.
        setDownloaderPreferencesName("Products");
        super.download();
    }

    @Override
    protected boolean downloadInBackground() {
        boolean result = false;
        if(showLog) Log.i("SpaApp", "ProductsCacheDownloader started");
        WhiteLabelApplication application = WhiteLabelApplication.getInstance();
        String fileName = FileCache.getCachePath(JSONFILE);
        String fileName1 = FileCache.getCachePath(TEMPFILE);
        boolean backedUp = false;
        try {
            Resources resources = application.getResources();
            String url = resources.getString(R.string.api_calls_base_url) + "products?appId=" + application.getAppId();
            if(showLog) Log.i("SpaApp", "ProductCacheDownloader url " + url + " " + (CommonUtils.getLastDownloadDate(this.getDownloaderPreferencesName()).equals(Integer.valueOf(0))));
            File jsonFile = new File(fileName);
            if(showLog) Log.i("SpaApp", "ProductCacheDownloader (jsonFile.exists()) " + (jsonFile.exists()));
            // Incremental mode needs both a recorded download (date not 0) and an existing cache
            // file. The URL then becomes base + products?appId=<id>&lastUpdated=<timestamp>, and
            // the old file is copied aside before DownloadFile writes to the same path. Otherwise
            // the full list is requested and no backup is taken.
            if(CommonUtils.getLastDownloadDate(this.getDownloaderPreferencesName())!=0 && jsonFile.exists()) {
                String lastUpdated = "lastUpdated=" + CommonUtils.getLastDownloadDateTimeStamp(this.getDownloaderPreferencesName());
                url += "&" + lastUpdated;
                try {
                    FileUtils.copy(fileName, fileName1);
                    backedUp = true;
                } catch (IOException e2) {
                    FirebaseCrashlytics.getInstance().recordException(e2);
                    return false;
                }
            }
            if(showLog) Log.i("SpaApp", "ProductCacheDownloader url " + url + " " + CommonUtils.getLastDownloadDateTimeStamp(this.getDownloaderPreferencesName()));
            sendBroadcastString("Load products started : " + url);
            DownloadFile.getFile(url, fileName);
            String fileContents = FileCache.getStringFromFile(fileName);
            if(showLog) Log.i("SpaApp", "ProductCacheDownloader contents is empty? " + (fileContents.isEmpty() + " " + fileContents));
            this.setContentsIsEmpty(fileContents.isEmpty());
            if (!fileContents.isEmpty()) {
                JSONObject jsonObject = FileCache.getJSONFromFile(fileName);
                if(showLog) Log.i("SpaApp", "ProductCacheDownloader " + jsonObject);
                try {
                    sendBroadcastString("Load productimages started");
                    JSONArray productsArray = CommonUtils.getJSONArrayFromJSONObject(jsonObject, "Categories");
                    getProducts(productsArray);
                    sendBroadcastString("Load productimages finished successful");
                    result = true;
                } catch (Exception e) {
                    Log.i("SpaApp", "ProductCacheDownloader downloadInBackground Exception: " + e, e);
                    sendBroadcastString("Load productimages failed");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else {
                // nothing new: restore the previous cache file
                try {
                    // Only an incremental run created the temp file; without it this copy fails,
                    // the IOException is recorded and the method returns false.
                    FileUtils.copy(fileName1, fileName);
                    FileUtils.delete(fileName1);
                } catch (IOException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    return false;
                }

                // An empty response counts as success only when an earlier download was recorded;
                // on a first run it returns false.
                result = CommonUtils.getLastDownloadDate(this.getDownloaderPreferencesName()) != 0;
                return result;
            }
            sendBroadcastString("Load products finished successful");
        } catch (Exception e) {
            sendBroadcastString("Load products failed");
            Log.i("SpaApp", "ProductCacheDownloader downloadInBackground Exception: " + e, e);
            FirebaseCrashlytics.getInstance().recordException(e);
            // backedUp is true only after the copy to the temp file succeeded, so a full download
            // that fails has no backup to restore.
            if (backedUp) {
                // put the previous cache file back in place
                restoreBackup(fileName1, fileName);
            }
        }
        return result;
    }

    /**
     * Walks each category object and hands its Products array to downloadProductImages. An
     * exception for one category is recorded and the loop moves on, so one malformed category does
     * not stop the rest.
     */
    private void getProducts(JSONArray productsArray) {
        if(showLog) Log.i("SpaApp", "ProductCacheDownloader " + productsArray + " " + productsArray.length());
        for (int i = 0; i < productsArray.length(); ++i) {
            try {
                JSONObject productCollection = productsArray.getJSONObject(i);
                JSONArray productFields = CommonUtils.getJSONArrayFromJSONObject(productCollection, "Products");
                downloadProductImages(productFields);
            } catch (Exception e) {
                Log.i("SpaApp", "ProductCacheDownloader getProducts Exception: " + e, e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    private void downloadProductImages(JSONArray productFields) {
        if(showLog) Log.i("SpaApp", "ProductCacheDownloader " + productFields + " " + productFields.length());
        String imageUrl = "";
        // imageUrl is declared outside the loop, so if reading an entry or its url throws, the
        // status task is sent the previous entry's url, or an empty string for the first entry.
        for (int i = 0; i < productFields.length(); ++i) {
            try {
                JSONObject imageObj = productFields.getJSONObject(i);
                imageUrl = imageObj.getString("url");
                if(showLog) Log.i("SpaApp", "Voor download image " + imageUrl + " " + String.valueOf(System.currentTimeMillis()));
                // Each image is fetched into the file cache, with checkDownload() passed through.
                // Failures go to SendUrlConnectionStatusTask with the url and message rather than
                // to Crashlytics, and the loop continues with the next entry.
                FileCache.getFile(imageUrl, this.checkDownload());
                if(showLog) Log.i("SpaApp", "Na   download image " + imageUrl + " " + String.valueOf(System.currentTimeMillis()));
            } catch (Exception e) {
                Log.i("SpaApp", "ProductCacheDownloader downloadProductImages Exception: " + e, e);
                String[] params = {imageUrl, e.getMessage()};
                new CommonUtils.SendUrlConnectionStatusTask().execute(params);
            }
        }
    }
}
