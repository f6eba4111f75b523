package com.evvotec.android.screens.share.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebViewClient;

import java.io.IOException;

/**
 * Stand-in for the old Facebook Android SDK's session class (outside code that the app kept in
 * its own package; the Facebook service and its sign-in page cannot be reached from this build):
 * it keeps the access token it is given, and a sign-in or a Graph API request fails as it does
 * when the service cannot be reached.
 */
public class Facebook {

    private static final String LOGIN_PAGE = "https://m.facebook.com/dialog/oauth?client_id=";

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private final String appId;
    private String accessToken;
    private long accessExpires;

    public Facebook(String appId) {
        this.appId = appId;
    }

    /** The sign-in page cannot be loaded: the listener gets the page's load error. */
    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        listener.onError(new DialogError("The Facebook sign-in page cannot be reached",
                WebViewClient.ERROR_HOST_LOOKUP, LOGIN_PAGE + appId));
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
        throw new IOException("The Facebook Graph API cannot be reached");
    }
}
