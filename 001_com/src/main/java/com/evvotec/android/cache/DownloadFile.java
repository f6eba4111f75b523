/*
 * Fetches a remote resource into a local file. URLs whose text contains "-images" go to
 * Utils.downloadImage; any other URL is read over an HTTPS connection and streamed to the given
 * path. The URL and a response code are written to UserSharedPreferences: code 0 before the
 * request, and the real code only when it is not 200. A non-200 reply leaves the file untouched
 * and raises no exception, while network and I/O errors propagate to the caller.
 */
package com.evvotec.android.cache;

import android.util.Log;

import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.database.common.Utils;
import com.evvotec.android.localStorage.UserSharedPreferences;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

/**
 * DownloadFile is a class to download file from a server to the cache
 */
public class DownloadFile {

    /**
     * getFile - download the file and save it
     * @param remoteURLString  Url
     * @param path  cache to path
     * @throws Exception if the downloads fails
     */
    public static void getFile(String remoteURLString, String path) throws Exception {
        // The String overload tests for "-images" itself before building a URL; the URL overload
        // repeats the test for callers that pass a URL directly.
        if (remoteURLString.contains("-images")) Utils.downloadImage(remoteURLString, path);
        else getFile(new URL(remoteURLString), path);
    }

    /**
     * getFile - download the file and save it
     * @param remoteURL  URL Object
     * @param path  cache to path
     * @throws Exception if the downloads fails
     */
    public static void getFile(URL remoteURL, String path) throws Exception {
        String urlString = remoteURL.toString();

        if (urlString.contains("-images")) {
            Utils.downloadImage(new URL(remoteURL.toString()), path);
        }
        else {
            File file = new File(path);

            InputStream in;
            int responseCode;

            URL url = new URL(remoteURL.toString());
            // The cast needs an https URL: a plain http URL yields a connection that is not an
            // HttpsURLConnection, and the cast throws ClassCastException.
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

            UserSharedPreferences.getInstance(WhiteLabelApplication.getInstance()).putString("response_of_url", remoteURL.toString());
            UserSharedPreferences.getInstance(WhiteLabelApplication.getInstance()).putInt("response_code", 0);

            try {

                responseCode = conn.getResponseCode();
            }
            catch (UnknownHostException e) {
                Log.i("SpaApp","DownloadFile UnknownHostExeption " + remoteURL + " " +e, e);
                StackTraceElement[] stackTrace = e.getStackTrace();
                String errorDetail = e.getMessage();
                for (int i = 0; i < stackTrace.length; i++) {
                    errorDetail = errorDetail.concat("\n" + stackTrace[i].toString());
                }

                // The new exception carries the original message plus each stack frame as text, so
                // the caller's log still shows where the host lookup failed.
                throw new UnknownHostException(errorDetail);
            }


            try {
            if(responseCode == HttpsURLConnection.HTTP_OK) {
                in = conn.getInputStream();

                BufferedInputStream bufferedInputStream = new BufferedInputStream(in);
                // The file is opened, and so created or truncated, only on a 200 reply; any other
                // status keeps whatever the file held before.
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
                try {
                    copyStream(bufferedInputStream, bufferedOutputStream);
                } catch (Exception e) {
                    // copyStream closes both streams itself when it completes, so they are closed
                    // here only on failure, before the exception is rethrown.
                    try { bufferedInputStream.close(); } catch (Exception ignored) { }
                    try { bufferedOutputStream.close(); } catch (Exception ignored) { }
                    throw e;
                }

            } else {
                Log.i("SpaApp","DownloadFile getFile reponseCode " + remoteURL + " " + responseCode);

                UserSharedPreferences.getInstance(WhiteLabelApplication.getInstance()).putString("response_of_url", remoteURL.toString());
                UserSharedPreferences.getInstance(WhiteLabelApplication.getInstance()).putInt("response_code", responseCode);
            }
            } finally {
                conn.disconnect();
            }
        }
    }

    /**
     * copyStream - Copy the inputStream to outputStream
     * @param input  input stream
     * @param output output stream
     * @throws Exception if the downloads fails
     */
    public static void copyStream(InputStream input, OutputStream output)
            throws Exception{
        // Copies in 1024-byte chunks until read returns -1, then closes the input and flushes and
        // closes the output, so neither stream can be reused afterwards.
        byte[] buffer = new byte[1024];

        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1)
        {
            output.write(buffer, 0, bytesRead);
        }
        input.close();

        output.flush();
        output.close();
    }
}
