package com.evvotec.android.screens.share;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.twitterapime.xauth.Token;
import com.twitterapime.xauth.ui.OAuthDialogListener;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter sign-in (OAuth 1.0a) inside a WebView: login() gets a request token, the WebView shows
 * Twitter's authorisation page, and the redirect to the callback URL is caught. A verifier there
 * is exchanged for the access token, which goes to the listener's onAuthorize; a "denied" answer
 * goes to onAccessDenied, and any failure to onFail. When custom result pages are enabled the
 * WebView then shows the matching page's HTML. The signing and token requests are done by
 * twitter4j, off the main thread; the listener is called on the main thread.
 */
public class WebViewOAuthDialogWrapper {

    private final WebView webView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String consumerKey;
    private String consumerSecret;
    private String callbackUrl;
    private OAuthDialogListener listener;
    private boolean customResultPages;
    private String deniedPageHtml;
    private String errorPageHtml;
    private String successPageHtml;

    private Twitter twitter;
    private RequestToken requestToken;
    /** Set once the callback of the current sign-in has been handled. */
    private boolean callbackHandled;

    public WebViewOAuthDialogWrapper(WebView webView) {
        this.webView = webView;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return interceptCallback(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return interceptCallback(url);
            }
        });
    }

    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    public void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public void setOAuthListener(OAuthDialogListener listener) {
        this.listener = listener;
    }

    public void setEnableCustomResultPages(boolean enable) {
        this.customResultPages = enable;
    }

    public void setCustomDeniedPageHtml(String html) {
        this.deniedPageHtml = html;
    }

    public void setCustomErrorPageHtml(String html) {
        this.errorPageHtml = html;
    }

    public void setCustomSuccessPageHtml(String html) {
        this.successPageHtml = html;
    }

    /** Starts the sign-in; the outcome arrives through the listener. */
    public void login() {
        if (consumerKey == null || consumerSecret == null || callbackUrl == null) {
            throw new IllegalStateException("Consumer key, consumer secret and callback URL must be set");
        }
        twitter = new TwitterFactory(new ConfigurationBuilder()
                .setOAuthConsumerKey(consumerKey)
                .setOAuthConsumerSecret(consumerSecret)
                .build()).getInstance();
        callbackHandled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    requestToken = twitter.getOAuthRequestToken(callbackUrl);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(requestToken.getAuthorizationURL());
                        }
                    });
                } catch (TwitterException e) {
                    fail("request_token_failed", e.getMessage());
                }
            }
        }).start();
    }

    private boolean interceptCallback(String url) {
        if (url == null || callbackUrl == null || !url.startsWith(callbackUrl)) {
            return false;
        }
        webView.stopLoading();
        if (callbackHandled) {
            return true;
        }
        callbackHandled = true;
        Uri uri = Uri.parse(url);
        final String verifier = uri.getQueryParameter("oauth_verifier");
        if (uri.getQueryParameter("denied") != null) {
            showPage(deniedPageHtml);
            if (listener != null) {
                listener.onAccessDenied("denied");
            }
        } else if (verifier == null || requestToken == null) {
            fail("no_verifier", "The authorisation answer holds no verifier");
        } else {
            final RequestToken token = requestToken;
            requestToken = null;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final AccessToken accessToken = twitter.getOAuthAccessToken(token, verifier);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showPage(successPageHtml);
                                if (listener != null) {
                                    listener.onAuthorize(new Token(accessToken.getToken(), accessToken.getTokenSecret()));
                                }
                            }
                        });
                    } catch (TwitterException e) {
                        fail("access_token_failed", e.getMessage());
                    }
                }
            }).start();
        }
        return true;
    }

    private void fail(final String error, final String description) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showPage(errorPageHtml);
                if (listener != null) {
                    listener.onFail(error, description);
                }
            }
        });
    }

    private void showPage(String html) {
        if (customResultPages && html != null) {
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }
    }
}
