/*
 * Adapts java.net.HttpURLConnection to the library's HttpConnection interface. open must run
 * first, because it creates the wrapped connection every other method uses; before that they throw
 * NullPointerException. The request method and properties must be set before a stream is opened or
 * the response code is read, since those calls connect.
 */
package impl.android.com.twitterapime.io;

import com.twitterapime.io.HttpConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An implementation of {@link HttpConnection} from <code>android platform</code>.
 */
public final class HttpConnectionImpl implements HttpConnection {
	private HttpURLConnection conn;

	/**
	 * Constructor default.
	 */
	public HttpConnectionImpl() {
	}

	/**
	 * {@inheritDoc}
	 */
	public void close() throws IOException {
		conn.disconnect();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getHeaderField(final String name) throws IOException {
		return conn.getHeaderField(name);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getResponseCode() throws IOException {
		return conn.getResponseCode();
	}

	/**
	 * {@inheritDoc}
	 */
	public void open(final String url) throws IOException {
		conn = (HttpURLConnection)new URL(url).openConnection();
		// Turns off the platform's response cache for this connection.
		conn.setUseCaches(false);
	}

	/**
	 * {@inheritDoc} In case of error, then an InputStream with the error response is returned.
	 */
	public InputStream openInputStream() throws IOException {
		if(!conn.getDoInput()) {
			conn.setDoInput(true);
		}

		// Reading the response code sends the request. Any status other than 200, even 201 or 204,
		// yields the error stream, which can be null.
		return conn.getResponseCode() == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
	}

	/**
	 * {@inheritDoc}
	 */
	public OutputStream openOutputStream() throws IOException {
		// Enabling output makes HttpURLConnection send a request whose method is still the default
		// GET as POST.
		if(!conn.getDoOutput()) {
			conn.setDoOutput(true);
		}

		return conn.getOutputStream();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setRequestMethod(final String method) throws IOException {
		conn.setRequestMethod(method);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setRequestProperty(final String key, final String value) throws IOException {
		conn.setRequestProperty(key, value);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getRequestProperty(final String key) throws IOException {
		return conn.getRequestProperty(key);
	}

}
