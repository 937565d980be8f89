package net.cyvolor.iam.data.network;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import net.cyvolor.iam.data.error.ConnectionHelper;
import net.cyvolor.iam.state.ApplicationManager;

/**
 * A connection factory
 */
public class ConnectionFactory {
    /**
     * The timeouts, hostname verifier and socket factory source come from the helper passed to the
     * constructor.
     */
    private int connectTimeout;

    private int readTimeout;

    private HostnameVerifier hostnameVerifier;

    private ConnectionHelper connectionHelper;
    
    /**
     * Create an instance with the application's connection settings
     */
    public ConnectionFactory() {
        this(ApplicationManager.getInstance().getConnectionHelper());
    }

    /**
     * Create an instance
     *
     * @param connectionHelper The network connection settings helper
     */
    public ConnectionFactory(final ConnectionHelper connectionHelper) {
        this.connectionHelper = connectionHelper;

        // The verifier and timeouts are captured once, at construction. The socket factory is
        // fetched for each connection instead.
        hostnameVerifier = connectionHelper.getHostnameVerifier();
        connectTimeout = connectionHelper.getConnectTimeout();
        readTimeout = connectionHelper.getReadTimeout();
    }

    /**
     * Open an HTTP network connection
     *
     * @param uri The URI to connect to
     * @return A new connection instance
     */
    public HttpURLConnection open(final Uri uri) throws IOException {
        // A non-HTTP URI fails with ClassCastException when openConnection casts the result.
        return openConnection(new URL(uri.toString()));
    }

    /**
     * Open an HTTP network connection
     *
     * @param url The URL to connect to
     * @return A new connection instance
     */
    public HttpURLConnection openConnection(final URL url) throws IOException {
        // Each call opens a new, not yet connected connection, so settings applied here take
        // effect before any I/O.
        final URLConnection urlConnection = url.openConnection();

        urlConnection.setConnectTimeout(connectTimeout);

        urlConnection.setReadTimeout(readTimeout);

        final HttpURLConnection result;

        // The custom verifier and socket factory are applied only to HTTPS connections. Plain HTTP
        // uses only the timeouts.
        if (urlConnection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) urlConnection).setHostnameVerifier(hostnameVerifier);
            ((HttpsURLConnection) urlConnection).setSSLSocketFactory(connectionHelper.getSocketFactory());
            result = (HttpsURLConnection) urlConnection;
        } else {
            result = (HttpURLConnection) urlConnection;
        }

        return result;
    }
}
