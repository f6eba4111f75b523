/*
 * Downloads the inspiration JSON for the current app into the cache, then fetches the images it
 * names: one url per sub-entry under "inspiration", and for each premasked image its file plus the
 * mask under key "1". When an earlier download date exists and the local file is present,
 * downloadInBackground asks only for changes since then and keeps the previous file as a temp
 * backup. That backup is put back on an empty reply, or restored through restoreBackup when the
 * main flow throws. download() sets the preferences name that every date lookup reads before
 * handing over to the inherited download.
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
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * InspirationCacheDownloader is a class to download and store the inspiration data
 */
public class InspirationCacheDownloader extends CacheDownloader{
    /**
     * Copied from CacheDownloader.showLog at construction; exception logs below are written
     * whether or not it is set.
     */
    private boolean showLog = CacheDownloader.showLog;
    // File name
    static public String JSONFILE = "InspirationCache.json";
    /**
     * Backup of the JSON file in the same cache directory, made before an update request
     * overwrites it.
     */
    static public String TEMPFILE = "InspirationCache.temp";

    @Override
    public void download() {
        if (showLog) Log.i("SpaApp", "InspirationCacheDownloader download()");
        // Sets the key under which downloadInBackground reads the last download date and
        // timestamp, and does so before super.download() begins the work.
        setDownloaderPreferencesName("Inspiration");
        super.download();
    }

    /**
     * downloadInBackground - load the data from server and save it to file
     */
    @Override
    protected boolean downloadInBackground() {
        if (showLog) Log.i("SpaApp", "InspirationCacheDownloader started");
        WhiteLabelApplication app = WhiteLabelApplication.getInstance();

        // Get inspiration.json
        String inspirationUrl;

        // Define local names
        String localJsonFilePath = FileCache.getCachePath(JSONFILE);
        String localTempFilePath = FileCache.getCachePath(TEMPFILE);

        boolean ret = false;
        boolean backedUp = false;

        try {
            String baseUrl = app.getResources().getString(R.string.api_calls_base_url);
            inspirationUrl= baseUrl + "inspirations?appId=" + app.getAppId();

            if (showLog) Log.i("SpaApp", "InspirationCacheDownloader url " + inspirationUrl + " " + CommonUtils.getLastDownloadDate(getDownloaderPreferencesName()).equals(0));

            File jsonFile = new File(localJsonFilePath);

            if (showLog) Log.i("SpaApp","InspirationCacheDownloader (jsonFile.exists()) " + jsonFile.exists());
            // If downloaded before -> only request the updates and keep a backup of the current file
            if ((CommonUtils.getLastDownloadDate(getDownloaderPreferencesName()) != 0) && (jsonFile.exists())) {
                inspirationUrl += "&lastUpdated=" + CommonUtils.getLastDownloadDateTimeStamp(getDownloaderPreferencesName());

                try {
                    // The backup is taken before the download overwrites the JSON file; if copying
                    // fails, the method returns false without sending the request.
                    FileUtils.copy(localJsonFilePath, localTempFilePath);
                    backedUp = true;
                } catch (IOException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    return ret;
                }
            }
            if (showLog) Log.i("SpaApp","InspirationCacheDownloader url " + inspirationUrl + " " + CommonUtils.getLastDownloadDateTimeStamp(getDownloaderPreferencesName()));

            sendBroadcastString("Load inspiration started : " + inspirationUrl);
            // On a non-200 reply DownloadFile leaves the file unchanged and raises nothing, so the
            // string read next is the old JSON; if no file exists yet, reading it throws and the
            // outer catch returns false.
            DownloadFile.getFile(inspirationUrl, localJsonFilePath);
            String s = FileCache.getStringFromFile(localJsonFilePath);
            if (showLog) Log.i("SpaApp","InspirationCacheDownloader contents is empty? "+s.isEmpty() + " " + s);
            setContentsIsEmpty(s.isEmpty());

            // If the response is empty -> restore the temp file; success only if downloaded before
            if (s.isEmpty()) {

                try {
                    // Empty content rolls back to the backup. Without a backup the copy throws,
                    // the exception is recorded, and the method returns false.
                    FileUtils.copy(localTempFilePath, localJsonFilePath);
                    FileUtils.delete(localTempFilePath);
                } catch (IOException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    return ret;
                }

                // An empty reply counts as success only when there was an earlier download; a
                // first download that returns nothing yields false.
                if (CommonUtils.getLastDownloadDate(getDownloaderPreferencesName()) != 0) {
                    ret = true;
                }

                return ret;
            }

            // Malformed JSON throws here and goes to the outer catch, which restores the backup if
            // one was made.
            JSONObject inspirationJSON = FileCache.getJSONFromFile(localJsonFilePath);
            if (showLog) Log.i("SpaApp","InspirationCacheDownloader JSONObject " + inspirationJSON);

            // ret becomes false if either image stage throws, but the second stage still runs
            // after the first fails.
            ret = true;

            // Load inspiration images
            try {
                sendBroadcastString("Load inspirationimages started");
                // A missing inspiration key, or a missing images or url entry inside it, throws
                // out of downloadInspirationImages and ends the rest of this stage.
                this.downloadInspirationImages(inspirationJSON.getJSONObject("inspiration"));
                sendBroadcastString("Load inspirationimages finished successful");
            }
            catch (Exception e) {
                Log.i("SpaApp","InspirationException: " + e, e);
                sendBroadcastString("Load inspirationimages failed");
                FirebaseCrashlytics.getInstance().recordException(e);
                ret = false;
            }

            try {
                sendBroadcastString("Load premaskedimages started");
                this.downloadPremaskedImages(inspirationJSON.getJSONObject("premasked"));
                sendBroadcastString("Load premaskedimages finished successful");
            }
            catch (Exception e) {
                Log.i("SpaApp","InspirationException: " + e, e);
                sendBroadcastString("Load premaskedimages failed");
                FirebaseCrashlytics.getInstance().recordException(e);
                ret = false;
            }
            // Sent after both stages whatever their outcome; the returned ret carries the actual
            // result.
            sendBroadcastString("Load inspiration finished successful");
        }
        catch (Exception e) {
            sendBroadcastString("Load inspiration failed");
            Log.i("SpaApp","InspirationException: "+e, e);
            FirebaseCrashlytics.getInstance().recordException(e);
            ret = false;
            // backedUp is set only after a successful copy, so a failed first download has nothing
            // to restore.
            if (backedUp) {
                // put the previous cache file back in place
                restoreBackup(localTempFilePath, localJsonFilePath);
            }
        }

        // Return ret = true if download successful
        return ret;
    }

    /**
     * downloadInspirationImages - load inspiration images
     * @param inspirationJSON json data
     */
    private void downloadInspirationImages(JSONObject inspirationJSON) throws Exception{
        String imageUrl;

        if (showLog) Log.i("SpaApp", "inspirationJSON : " + inspirationJSON);

        // Two levels of objects: each main key maps to an object whose images object maps sub keys
        // to objects holding url. Only the download call sits inside the try, so a missing images
        // or url entry ends the whole walk.
        Iterator<String> mainIterator = inspirationJSON.keys();

        // Main
        while(mainIterator.hasNext()) {
            String key = mainIterator.next();
            JSONObject mainCategory = inspirationJSON.getJSONObject(key);

            JSONObject inspirationImages = mainCategory.getJSONObject("images");

            // Sub
            Iterator<String> subIterator = inspirationImages.keys();


            while (subIterator.hasNext()) {
                String key1 = subIterator.next();
                JSONObject subCategory = inspirationImages.getJSONObject(key1);

                // Get inspiration image url
                imageUrl = subCategory.getString("url");

                // Save inspiration image
                try {
                    if (showLog) Log.i("SpaApp","Voor download image " + imageUrl + " " + String.valueOf(System.currentTimeMillis()));
                    // checkDownload() is the reload flag: when it is true, any cached copy is
                    // deleted and fetched again; otherwise an existing cache file is reused. Cache
                    // files are named by the last segment of the URL path, so two URLs ending in
                    // the same file name share one entry.
                    FileCache.getFile(imageUrl, checkDownload());
                    if (showLog) Log.i("SpaApp","Na   download image " + imageUrl + " " + String.valueOf(System.currentTimeMillis()));
                }
                catch (Exception e) {
                    Log.i("SpaApp","downloadInspirationImages Exception: " + e, e);
                    // The failed URL and the message go to the server, and the walk continues with
                    // the next image.
                    String[] param = {imageUrl, e.getMessage()};
                    // Save Exception to Server
                    (new CommonUtils.SendUrlConnectionStatusTask()).execute(param);
                }
            }

        }

    }

    /**
     * downloadPremaskedImages - load premasked images and their masks
     * @param premaskedJSON json data
     */
    private void downloadPremaskedImages(JSONObject premaskedJSON) throws  Exception{
        String imageUrl;
        JSONObject premaskedImage;
        JSONObject maskedFiles;

        if (showLog) Log.i("SpaApp", "premaskedJSON : " + premaskedJSON);

        Iterator<String> mainIterator = premaskedJSON.keys();
        while(mainIterator.hasNext()) {
            String key = mainIterator.next();
            JSONObject mainCategory = premaskedJSON.getJSONObject(key);

            // Each main key holds an images array; each element gives its image URL under filename
            // and its masks in a masks object.
            JSONArray premaskedImages = mainCategory.getJSONArray("images");

            for (int i = 0; i < premaskedImages.length(); i++) {
                premaskedImage = premaskedImages.getJSONObject(i);

                // Get premaskedImage url
                imageUrl = premaskedImage.getString("filename");

                // Save premaskedImage
                try {
                    if (showLog) Log.i("SpaApp","Voor download image " + imageUrl + " " + String.valueOf(System.currentTimeMillis()));
                    FileCache.getFile(imageUrl, checkDownload());
                    if (showLog) Log.i("SpaApp","Na   download image " + imageUrl + " " + String.valueOf(System.currentTimeMillis()));
                }
                catch (Exception e) {
                    Log.i("SpaApp","downloadPremaskedImages Exception 1: " + e, e);
                    String[] param = {imageUrl, e.getMessage()};
                    // Save Exception to Server
                    (new CommonUtils.SendUrlConnectionStatusTask()).execute(param);
                }

                // A missing masks object throws outside any try and ends the whole premasked
                // stage; a missing "1" entry is caught below, recorded, and the loop moves on.
                maskedFiles = premaskedImage.getJSONObject("masks");
                try {
                    // Only the mask under key "1" is fetched; any other keys in masks are not
                    // downloaded here.
                    imageUrl = maskedFiles.getString("1");

                    // Save masked mask
                    try {
                        if (showLog) Log.i("SpaApp","Voor download image " + imageUrl + " " + String.valueOf(System.currentTimeMillis()));
                        FileCache.getFile(imageUrl, checkDownload());
                        if (showLog) Log.i("SpaApp","Na   download image " + imageUrl + " " + String.valueOf(System.currentTimeMillis()));
                    }
                    catch (Exception e) {
                        Log.i("SpaApp","downloadPremaskedImages Exception 2: " + e, e);
                        String[] param = {imageUrl, e.getMessage()};
                        // Save Exception to Server
                        (new CommonUtils.SendUrlConnectionStatusTask()).execute(param);
                    }
                }
                catch (Exception e) {
                    Log.i("SpaApp","downloadPremaskedImages Exception 3: " + e, e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

        }


    }
}
