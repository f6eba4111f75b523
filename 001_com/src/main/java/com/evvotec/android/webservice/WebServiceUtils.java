/*
 * Builds Apache HttpClient instances with fixed timeouts for the webservice layer. Each
 * getHttpClient call returns a new DefaultHttpClient whose connection and socket-read timeouts are
 * both 50000 ms, so a stalled request gives up after about 50 seconds.
 */
package com.evvotec.android.webservice;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The Class WebServiceUtils, helper class for webService.
 */
public class WebServiceUtils {

    /**
     * Returns HttpClient.
     *
     * @return HttpClient
     */
    public static HttpClient getHttpClient() {
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 50000);
        HttpConnectionParams.setSoTimeout(httpParameters, 50000);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        return httpClient;
    }


}
