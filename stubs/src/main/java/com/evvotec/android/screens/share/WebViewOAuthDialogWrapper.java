package com.evvotec.android.screens.share;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.twitterapime.xauth.ui.OAuthDialogListener;

/**
 * Stand-in for the Twitter API ME sign-in page wrapper (Twitter's OAuth sign-in in a WebView). The
 * Twitter sign-in service cannot be reached from here, so login() reaches no network: it answers
 * as an unreachable service would, through the listener's onFail on the main thread, and shows the
 * custom error page when custom result pages are enabled.
 */
public class WebViewOAuthDialogWrapper {

    private final WebView webView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OAuthDialogListener listener;
    private boolean customResultPages;
    private String errorPageHtml;

    public WebViewOAuthDialogWrapper(WebView webView) {
        this.webView = webView;
    }

    public void setConsumerKey(String consumerKey) {
    }

    public void setConsumerSecret(String consumerSecret) {
    }

    public void setCallbackUrl(String callbackUrl) {
    }

    public void setOAuthListener(OAuthDialogListener listener) {
        this.listener = listener;
    }

    public void setEnableCustomResultPages(boolean enable) {
        this.customResultPages = enable;
    }

    public void setCustomDeniedPageHtml(String html) {
    }

    public void setCustomErrorPageHtml(String html) {
        this.errorPageHtml = html;
    }

    public void setCustomSuccessPageHtml(String html) {
    }

    /** Starts the sign-in; the outcome arrives through the listener. */
    public void login() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (customResultPages && errorPageHtml != null) {
                    webView.loadDataWithBaseURL(null, errorPageHtml, "text/html", "UTF-8", null);
                }
                if (listener != null) {
                    listener.onFail("unreachable", "The Twitter sign-in service cannot be reached");
                }
            }
        });
    }
}
