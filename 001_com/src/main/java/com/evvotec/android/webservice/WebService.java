/*
 * Sends HTTP GET, POST and DELETE requests through an Apache HttpClient and returns a parsed
 * response object, a body string or a status code string. Each public method builds its request,
 * runs it on the calling thread, and catches failures: socket timeouts, socket errors and unknown
 * hosts become the bad_connection string resource, any other exception becomes server_error, and
 * every caught exception is recorded to Firebase Crashlytics. getBaseResponse parses JSON with
 * Gson into a caller-chosen BaseResponse subclass and falls back to getBadResponse for an error
 * object. The string methods return the error text in place of a body or status code.
 */
package com.evvotec.android.webservice;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.evvotec.android.R;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

/**
 * <p>
 * <b>WebService</b> is responsible for communicating with webservices.
 *
 */
public class WebService {

    /**
     * Used for the error logs; the request logs use a fixed tag instead.
     */
    private final static String LOG_TAG = WebService.class.getSimpleName();

    public static final int RESULT_ERROR = -1;

    private HttpClient mHttpClient;

    private Context mContext;

    private Gson mGson = null;

    /**
     * Private, so instances come only from getInstance, each with its own Gson and the client
     * supplied by WebServiceUtils.
     */
    private WebService(Context mContext) {
        this.mContext = mContext;
        mGson = new Gson();
        mHttpClient = WebServiceUtils.getHttpClient();
    }

    /**
     * Builds a new instance on every call; nothing is shared or cached between callers.
     */
    public static WebService getInstance(Context context) {
        return new WebService(context);
    }

    /**
     * classObj must be a BaseResponse subclass with a public no-arg constructor, as both the Gson
     * cast and getBadResponse need it.
     */
    public BaseResponse getBaseResponse(String url, Class<?> classObj) {

        Log.i("SpaApp", "getBaseResponse URL Get CALLED : " + url);
        HttpGet getQuery = new HttpGet(url);

        BaseResponse baseResponse = null;

        HttpEntity serverResponse;
        try {
            // The HTTP status is not inspected; whatever body comes back is handed to Gson.
            serverResponse = mHttpClient.execute(getQuery).getEntity();
            // Reads the content of the response
            Reader serverResponseReader = new InputStreamReader(serverResponse.getContent());

            // Parses the JSON response to a BaseResponse object
            baseResponse = (BaseResponse) mGson.fromJson(serverResponseReader, classObj);

        } catch (SocketTimeoutException e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            // A timeout yields an object of the requested type with message set to the
            // bad_connection text and status code "0".
            baseResponse = getBadResponse(classObj, mContext.getResources().getString(R.string.bad_connection));
            e.printStackTrace();

        } catch (SocketException e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            baseResponse = getBadResponse(classObj, mContext.getResources().getString(R.string.bad_connection));
            e.printStackTrace();

        } catch (UnknownHostException e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            baseResponse = getBadResponse(classObj, mContext.getResources().getString(R.string.bad_connection));
            e.printStackTrace();

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();

            Log.e(LOG_TAG,
                    "While getting server response server generate error. (WebService) ");

            // Malformed JSON lands here as well, since Gson's parse exceptions are runtime
            // exceptions caught by this clause.
            baseResponse = getBadResponse(classObj, mContext.getResources().getString(R.string.server_error));
        }

        // Null if getBadResponse could not instantiate classObj.
        return baseResponse;
    }

    public String getStringResponse(String url) {
        Log.i("SpaApp", "postBaseResponse URL Get CALLED : " + url);
        HttpGet getQuery = new HttpGet(url);
        String str = null;
        HttpEntity serverResponse;
        try {
            serverResponse = mHttpClient.execute(getQuery).getEntity();
            // UTF-8 applies only when the entity's content type names no charset.
            str = EntityUtils.toString(serverResponse, HttpConstants.UTF);
        } catch (SocketTimeoutException e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            // The user-facing error text is returned in place of the body.
            str = mContext.getResources().getString(R.string.bad_connection);
            e.printStackTrace();
        } catch (SocketException e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            str = mContext.getResources().getString(R.string.bad_connection);
            e.printStackTrace();

        } catch (UnknownHostException e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            str = mContext.getResources().getString(R.string.bad_connection);
            e.printStackTrace();

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();

            Log.e(LOG_TAG,
                    "While getting server response server generate error. (WebService) ");

            str = mContext.getResources().getString(R.string.server_error);
        }
        return str;
    }

    public String deleteBaseResponse(String url, List<NameValuePair> nvps,
                                   Class<?> classObj) {
        Log.i("SpaApp", "postBaseResponse URL Delete CALLED : " + url);
        try {

            // Names are appended unchanged and only values are URL-encoded, each after a leading
            // "&", so the url needs its own "?"; url "/items?id=1" with pair (a, "b c") becomes
            // "/items?id=1&a=b+c".
            for (NameValuePair nameValuePair : nvps) {
                String encodeStr = nameValuePair.getValue();
                url += "&" + nameValuePair.getName() + "="
                        + URLEncoder.encode(encodeStr, HttpConstants.UTF);
            }

        } catch (Exception e) {
            // A null value or list stops the loop here; pairs already appended stay in the url and
            // the DELETE is still sent.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        String statusCode = "";
        HttpDelete deleteQuery;
        HttpResponse execute = null;
        try {

            deleteQuery = new HttpDelete(url);
            execute = mHttpClient.execute(deleteQuery);
            // Appending the int to "" turns it into text, so a 204 reply returns "204".
            statusCode += execute.getStatusLine().getStatusCode();
        } catch (SocketTimeoutException e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            statusCode = mContext.getResources().getString(R.string.bad_connection);
            e.printStackTrace();

        } catch (SocketException e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            statusCode = mContext.getResources().getString(R.string.bad_connection);
            e.printStackTrace();

        } catch (UnknownHostException e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            statusCode = mContext.getResources().getString(R.string.bad_connection);
            e.printStackTrace();

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();

            Log.e(LOG_TAG,
                    "While getting server response server generate error. (WebService) ");

            statusCode = mContext.getResources().getString(R.string.server_error);
        }
        // Holds either the numeric status as text or an error message.
        return statusCode;
    }

    public String postBaseResponse(String url, List<NameValuePair> nvps,
                                    Class<?> classObj) {
        Log.i("SpaApp", "postBaseResponse URL Post CALLED : " + url);
        String jsonString = "";
        HttpPost postQuery;
        try {
            postQuery = new HttpPost(url);
            try {
                // If encoding fails, the exception is recorded and the POST is still sent without
                // a body.
                postQuery.setEntity(new UrlEncodedFormEntity(nvps));
            } catch (UnsupportedEncodingException e) {

                FirebaseCrashlytics.getInstance().recordException(e);

                e.printStackTrace();
            }

            HttpResponse serverResponse = mHttpClient.execute(postQuery);

            HttpEntity entity = serverResponse.getEntity();
            // Unlike getBaseResponse, the body is returned as raw text, not parsed.
            jsonString = EntityUtils.toString(entity, HttpConstants.UTF);

        } catch (SocketTimeoutException e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            jsonString = mContext.getResources().getString(R.string.bad_connection);
            e.printStackTrace();
        } catch (SocketException e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            jsonString = mContext.getResources().getString(R.string.bad_connection);
            e.printStackTrace();

        } catch (UnknownHostException e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            jsonString = mContext.getResources().getString(R.string.bad_connection);
            e.printStackTrace();

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();

            Log.e(LOG_TAG,
                    "While getting server response server generate error. (WebService) ");

            jsonString = mContext.getResources().getString(R.string.server_error);
        }

        return jsonString;
    }

    /**
     * Builds an error object of the requested type through its no-arg constructor; if that fails,
     * the exception is recorded and null is returned.
     */
    private BaseResponse getBadResponse(Class<?> classObj, String message)
    {
        BaseResponse badResponse = null;

        try {
            badResponse = (BaseResponse) classObj.newInstance();
        } catch (IllegalAccessException e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        } catch (InstantiationException e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }

        // Only fills the fields when instantiation worked, so a null result carries no message.
        if (badResponse != null) {
            badResponse.message = message;
            // Uses the shared error code "0" from HttpConstants.
            badResponse.statusCode = HttpConstants.STATUS_CODE_ERROR;
        }

        return badResponse;
    }

    /**
     * Posts to the url and returns the response status code.
     */
    public String postBaseResponseReturnsStatusCode(String url, Class<?> clazz) {
        Log.i("SpaApp", "postBaseResponseReturnsStatusCode URL Post CALLED : " + url);
        String statusCode = "";
        HttpPost postQuery;
        HttpResponse execute = null;
        try {
            // Sends a POST with no body, so any parameters must already be in the url.
            postQuery = new HttpPost(url);
            execute = mHttpClient.execute(postQuery);
            Log.i("SpaApp", "response " + execute);
            // A 201 reply, for example, returns "201"; on failure the error text is returned
            // instead.
            statusCode += execute.getStatusLine().getStatusCode();
        } catch (SocketTimeoutException e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            statusCode = mContext.getResources().getString(R.string.bad_connection);
            e.printStackTrace();

        } catch (SocketException e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            statusCode = mContext.getResources().getString(R.string.bad_connection);
            e.printStackTrace();

        } catch (UnknownHostException e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            statusCode = mContext.getResources().getString(R.string.bad_connection);
            e.printStackTrace();

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();

            Log.e(LOG_TAG,
                    "While getting server response server generate error. (WebService) ");

            statusCode = mContext.getResources().getString(R.string.server_error);
        }

        return statusCode;
    }

}
