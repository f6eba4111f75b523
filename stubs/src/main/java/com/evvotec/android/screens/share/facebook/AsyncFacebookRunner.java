package com.evvotec.android.screens.share.facebook;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Stand-in for the old Facebook Android SDK's background request runner (outside code that the
 * app kept in its own package; the Facebook service cannot be reached from this build): a logout
 * drops the session held here, and on a background thread reports that the service could not be
 * told, through the listener's IOException path.
 */
public class AsyncFacebookRunner {

    public interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }

    private final Facebook facebook;

    public AsyncFacebookRunner(Facebook facebook) {
        this.facebook = facebook;
    }

    public void logout(Context context, final RequestListener listener) {
        facebook.setAccessToken(null);
        facebook.setAccessExpires(0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onIOException(new IOException("The Facebook service cannot be reached"), null);
            }
        }).start();
    }
}
