package com.twitterapime.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the Twitter API ME library's HTTP connection interface (the library is not served
 * by any registry reached here); the app's impl.android.com.twitterapime.io.HttpConnectionImpl
 * implements it.
 */
public interface HttpConnection {

    void open(String url) throws IOException;

    void close() throws IOException;

    int getResponseCode() throws IOException;

    InputStream openInputStream() throws IOException;

    OutputStream openOutputStream() throws IOException;

    void setRequestMethod(String method) throws IOException;

    void setRequestProperty(String key, String value) throws IOException;

    String getRequestProperty(String key) throws IOException;

    String getHeaderField(String name) throws IOException;
}
