package com.evvotec.android.cache;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.application.WhiteLabelApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONObject;

/**
 * FileCache stores downloaded files in the app cache directory
 */
public class FileCache {
    public interface OnGetFileListener {
        void success(File file);
    }

    /**
     * Bound to the main looper so listener callbacks always run on the UI thread, whichever thread
     * started the request.
     */
    static private final Handler sMainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * getCachePath - Return the path to cache directory
     */
    public static String getCachePath() {
        String path = "";

        try {
            // An extra "cache" directory is made under the app cache dir. If creating it fails, an
            // empty path is returned and callers end up with a bare file name.
            path = WhiteLabelApplication.getInstance().getCacheDir() + "/cache/";

            // Make directory "cache"
            File cacheDirectory = new File(path);
            cacheDirectory.mkdirs();
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i("SpaApp","getCachePath() Exception: " + e, e);
        }

        return path;
    }

    /**
     * getCachePath - Return the path of the filename in the cache directory
     */
    public static String getCachePath(String filename) {
        String[] sarFilename;
        String fn = filename;

        // If filename consists of directories, split and take last value
        sarFilename = filename.split("/");
        if (sarFilename.length > 1) {
            fn = sarFilename[sarFilename.length - 1];
        }

        return getCachePath() + fn;
    }

    /**
     * getFile - getFile loads file from cache; if not there from url to cache
     * @param remoteURLString  URL
     */
    public static void getFile(final String remoteURLString, final OnGetFileListener onGetFileListener) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs the blocking network work on a new thread. The result may be null on
                // failure, and the listener still gets called with it.
                final File file = FileCache.getFile(remoteURLString);
                sMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onGetFileListener.success(file);
                    }
                });
            }
        })).start();
    }

    public static File getFile(String remoteURLString) {
        return getFile(remoteURLString, false);
    }

    public static File getFile(String remoteURLString, boolean reload) {
        File ret = null;

        try {
            URL remoteURL = new URL(remoteURLString);
            ret = getFile(remoteURL, reload);
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i("SpaApp", "FileCache getFile Exception 1 - " + e, e);
        }

        return ret;
    }

    /**
     * getFile - getFile loads file from cache; if not there from url to cache
     * @param remoteURL  URL object
     * @param reload  If the file is in the local cache directory then there are 2 options:
     *                reload = true, download from remote URL to local file
     *                reload = false, load from the local file
     * @return cache file
     */
    private static File getFile(URL remoteURL, boolean reload) {
        File ret = null;
        Log.i("SpaApp","FileCache getFile - " + reload + " " + remoteURL);
        // The cache name comes from the URL path only, so query strings are ignored and two URLs
        // that differ only by query share one file.
        String localFilePath = getCachePath(remoteURL.getPath());

        try {
            if (reload) {
                File file = new File(localFilePath);
                if ((file.exists())) {
                    // On reload the cached copy is deleted first, which forces the existence check
                    // below to download it again.
                    file.delete();
                }
            }
            ret = getFile(remoteURL, localFilePath);
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            CacheDownloader.sendBroadcastString("Load file failed " + remoteURL);
            Log.i("SpaApp","FileCache getFile Exception 2 - " + e, e);
        }

        return ret;
    }

    /**
     * getFile loads file from cache (if not there, download file from url to cache)
     * @param remoteURLString  URL String
     * @param localFilePath file path
     * @return cache file
     */
    public static File getFile(String remoteURLString, String localFilePath) throws Exception {
        URL remoteURL;

        remoteURL = new URL(remoteURLString);
        return getFile(remoteURL, localFilePath);
    }

    /**
     * getFile loads file from cache (if not there, download file from url to cache)
     * @param remoteURL  URL object
     * @param localFilePath file path
     * @return cache file
     */
    private static File getFile(URL remoteURL, String localFilePath) throws Exception {
        String localFileName;

        // Check if exists in cache
        localFileName = localFilePath;
        // A path with no '/' is treated as a bare name and resolved inside the cache directory.
        // Anything containing '/' is used as given.
        if (!localFileName.contains("/")) {
            localFileName = getCachePath(localFilePath);
        }

        // Existence is the only freshness test. A partial file from a failed download is removed
        // so it is not taken as cached.
        if (!(new File(localFileName).exists())) {
            Log.i("SpaApp", "FileCache getFile - Load file from url   " + remoteURL);
            CacheDownloader.sendBroadcastString("Load file from url   " + remoteURL);
            try {
                DownloadFile.getFile(remoteURL, localFileName);
            }
            catch (Exception e) {
                new File(localFileName).delete();
                throw e;
            }
        }
        else {
            Log.i("SpaApp", "FileCache getFile - Load file from cache " + remoteURL);
            CacheDownloader.sendBroadcastString("Load file from cache " + localFileName);
        }

        // A File is returned even if the download produced nothing, so callers must check exists()
        // themselves.
        return (new File(localFileName));
    }

    /**
     * convertStreamToString - convert contents inputstream to string
     * @param is  Input stream
     * @return String
     */
    public static String convertStreamToString(InputStream is) throws Exception{
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            // Every line, including the last, ends with "\n", so an empty file gives "" while a
            // file holding one blank line gives "\n".
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * getStringFromFile - get contents of file as string
     * @param filePath  filePath
     */
    public static String getStringFromFile(String filePath) throws Exception{
        String localFileName;

        // Check if exists in cache
        localFileName = filePath;
        if (!localFileName.contains("/")) {
            localFileName = getCachePath(filePath);
        }

        File file = new File(localFileName);
        // Get the text file

        // Read text from file
        FileInputStream fin = new FileInputStream(file);
        String ret = convertStreamToString(fin);

        fin.close();
        return ret;
    }

    /**
     * getJSONFromFile - get contents of file as json data
     * @param filePath  filePath
     */
    public static JSONObject getJSONFromFile(String filePath) throws Exception{
        String localFileName;

        // Check if exists in cache
        localFileName = filePath;
        if (!localFileName.contains("/")) {
            localFileName = getCachePath(filePath);
        }

        JSONObject ret;
        String s = FileCache.getStringFromFile(localFileName);

        // Throws JSONException when the file is not a JSON object, for example after an error
        // response.
        ret = new JSONObject(s);
        return ret;
    }
}
