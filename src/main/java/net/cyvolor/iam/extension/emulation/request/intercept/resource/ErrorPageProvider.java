/*
 * Turns the exception from a failed request into an HTML error page, returned as a UTF-8
 * InputStream. buildErrorStream first looks for an UntrustedSiteException inside an
 * SSLHandshakeException and, if it finds one, renders the untrusted-site page. Otherwise it maps
 * the throwable to an ErrorState and picks a timed-out, unknown-host or general site-unavailable
 * page. Each page builder fetches its HTML from ErrorPageLoader, using the Context taken from the
 * tab at construction. A builder logs any failure and returns null instead of throwing, so callers
 * must accept a null stream.
 */
package net.cyvolor.iam.extension.emulation.request.intercept.resource;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import net.cyvolor.iam.data.error.UntrustedSiteException;
import net.cyvolor.iam.data.network.ErrorPageLoader;
import net.cyvolor.iam.state.ErrorSeverity;
import net.cyvolor.iam.state.ErrorState;
import net.cyvolor.iam.tab.TabView;
import net.serverdata.connectid.R;

public class ErrorPageProvider {

    private static final String TAG = ErrorPageProvider.class.getName();

    private final Object lock = new Object();
    private Context context;

    public ErrorPageProvider(TabView tab) {
        this.context = tab.getContext();
    }

    /**
     * The untrusted check runs before toErrorState because that method would give an
     * SSLHandshakeException only its generic handshake message. Example: a SocketTimeoutException
     * has no untrusted cause, so toErrorState wraps it and the instanceof test sends it to
     * timeoutStream. A null error also finds no untrusted cause; toErrorState then gives a state
     * with a null throwable, which falls to errorStateStream. The returned stream is null whenever
     * the chosen builder failed.
     */
    public InputStream buildErrorStream(final String url, Throwable error) {
        InputStream errorDataStream;
        UntrustedSiteException sslError = findUntrustedCause(error);
        if(sslError != null) {
            errorDataStream = untrustedSiteStream(url, sslError);
        } else {
            ErrorState errorState = toErrorState(error);
            if(errorState.getError() instanceof SocketTimeoutException) {
                errorDataStream = timeoutStream(url);
            } else if(errorState.getError() instanceof UnknownHostException) {
                errorDataStream = unknownHostStream(url);
            } else {
                errorDataStream = errorStateStream(url, errorState);
            }
        }
        return errorDataStream;
    }

    /**
     * Any Throwable from page loading or encoding is caught and logged, and null is returned.
     */
    protected InputStream untrustedSiteStream(String url, UntrustedSiteException sslError) {
        InputStream errorDataStream = null;
        try {
            String html = ErrorPageLoader.getSiteUntrustedPage(context, url, sslError);
            errorDataStream = new ByteArrayInputStream(html.getBytes("UTF-8"));
        } catch (Throwable ex) {
            Log.e(TAG, "Error getting site untrusted stream", ex);
        }
        return errorDataStream;
    }

    /**
     * Renders the general unavailable page; the ErrorState passes the chosen message string
     * through to ErrorPageLoader.
     */
    protected InputStream errorStateStream(String url, ErrorState errorState) {
        InputStream errorDataStream = null;
        try {
            String html = ErrorPageLoader.getSiteUnavailablePage(context, url, errorState);
            errorDataStream = new ByteArrayInputStream(html.getBytes("UTF-8"));
        } catch (Throwable ex) {
            Log.e(TAG, "Error getting site unavailable stream", ex);
        }
        return errorDataStream;
    }

    /**
     * Same pattern as the other builders: HTML from ErrorPageLoader as UTF-8 bytes, or null after
     * logging.
     */
    protected InputStream timeoutStream(String url) {
        InputStream errorDataStream = null;
        try {
            String html = ErrorPageLoader.getSiteTimedOutPage(context, url);
            errorDataStream = new ByteArrayInputStream(html.getBytes("UTF-8"));
        } catch (Throwable ex) {
            Log.e(TAG, "Error getting site timed-out stream", ex);
        }
        return errorDataStream;
    }

    /**
     * Same pattern as the other builders, using the unknown-host page.
     */
    protected InputStream unknownHostStream(String url) {
        InputStream errorDataStream = null;
        try {
            String html = ErrorPageLoader.getSiteUnknownPage(context, url);
            errorDataStream = new ByteArrayInputStream(html.getBytes("UTF-8"));
        } catch (Throwable ex) {
            Log.e(TAG, "Error getting site unknown stream", ex);
        }
        return errorDataStream;
    }

    /**
     * Looks exactly one level deep: the error itself must be an SSLHandshakeException whose direct
     * cause is an UntrustedSiteException. Any other nesting, or a null error, returns null.
     */
    public UntrustedSiteException findUntrustedCause(Throwable error) {
        UntrustedSiteException sslError = null;
        if(error instanceof SSLHandshakeException) {
            SSLHandshakeException sslHandshake = (SSLHandshakeException) error;
            if(sslHandshake.getCause() instanceof UntrustedSiteException) {
                sslError = (UntrustedSiteException)sslHandshake.getCause();
            }
        }
        return sslError;
    }

    /**
     * SSLHandshakeException extends SSLException, so it is tested first to get its specific
     * message; swapping the two branches would hide it. Every branch, including the null case,
     * uses FATAL severity.
     */
    protected ErrorState toErrorState(Throwable error) {
        ErrorState errorState;
        if(error != null) {
            if (error instanceof SSLHandshakeException) {
                errorState = new ErrorState(error, context.getString(R.string.ssl_handshake_exception), ErrorSeverity.FATAL);
            } else if (error instanceof SSLException) {
                errorState = new ErrorState(error, context.getString(R.string.ssl_general_exception), ErrorSeverity.FATAL);
            } else if (error instanceof SocketTimeoutException) {
                errorState = new ErrorState(error, context.getString(R.string.connection_timeout_exception), ErrorSeverity.FATAL);
            } else if (error instanceof UnknownHostException) {
                errorState = new ErrorState(error, context.getString(R.string.unknown_host_error), ErrorSeverity.FATAL);
            } else {
                errorState = new ErrorState(error, context.getString(R.string.unexpected_request_error), ErrorSeverity.FATAL);
            }
        } else {
            errorState = new ErrorState(null, context.getString(R.string.unexpected_request_error), ErrorSeverity.FATAL);
        }
        return errorState;
    }

}
