/*
 * Performs an intercepted web-view request over HttpURLConnection and exposes the result as
 * ResponseData. The constructor captures the URL, method, headers, the tab's file uploader and the
 * fully read request body. run() calls execute(), which sends the headers plus the cookie
 * manager's cookies and writes the body, through the uploader when an upload type is detected. It
 * then buffers the whole response, copies the headers while storing Set-Cookie values, and fills
 * in status, reason, mime type and encoding. The getters hold results only after execute()
 * finishes; any failure yields an ErrorPageProvider page with status 404.
 */
package net.cyvolor.iam.extension.emulation.request.intercept.resource;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.cyvolor.iam.data.UrlUtils;
import net.cyvolor.iam.data.http.HttpMethod;
import net.cyvolor.iam.data.network.ConnectionFactory;
import net.cyvolor.iam.extension.emulation.request.intercept.StreamPipe;
import net.cyvolor.iam.extension.emulation.request.intercept.response.ResponseData;
import net.cyvolor.iam.state.ApplicationManager;
import net.cyvolor.iam.upload.FileUploader;
import net.cyvolor.iam.upload.UploadType;

import org.apache.commons.io.IOUtils;
import org.xwalk.core.XWalkCookieManager;
import org.xwalk.core.XWalkWebResourceRequest;

public class HttpResourceFetcher extends ResponseData {

	static {
		// Set once when the class loads, this system property turns off HTTP keep-alive for every
		// HttpURLConnection in the process, not only this class's.
		System.setProperty("http.keepAlive", "false");
	}

	private static final String TAG = HttpResourceFetcher.class.getName();
	/**
	 * Compared against lowercased keys, so these two headers are left out of getResponseHeaders
	 * whatever their case; mime type and encoding are reported through their own getters instead.
	 */
	private static final Collection<String> IGNORED_HEADERS = Arrays.asList("content-type", "content-length");

	private final StreamPipe streamPipe;
	private final ErrorPageProvider errorPageProvider;
	private String mimeType;
	private String encoding;
	private int statusCode;
	private String reasonPhrase;
	private Map<String, String> responseHeaders;
	private InputStream responseStream;
	private byte[] bodyBytes;
	private Uri uri;
	private HttpMethod method;
	/**
	 * Stays NOT_APPLICABLE unless a POST request has a file uploader that detects an upload type.
	 */
	private UploadType uploadMode = UploadType.NOT_APPLICABLE;
	private XWalkCookieManager cookieManager;
	private Map<String, String> requestHeaders;
	private FileUploader fileUploader;
	private final ConnectionFactory connectionFactory;

	public HttpResourceFetcher(XWalkWebResourceRequest request, ConnectionFactory connectionFactory,
			StreamPipe streamPipe, ErrorPageProvider errorPageProvider) {
		this.connectionFactory = connectionFactory;
		this.streamPipe = streamPipe;
		this.errorPageProvider = errorPageProvider;
		this.uri = request.getUrl();
		this.method = HttpMethod.fromString(request.getMethod());
		this.cookieManager = ApplicationManager.getInstance().getCookieManager();
		this.requestHeaders = request.getRequestHeaders();
		if (requestHeaders == null) {
			requestHeaders = new HashMap<String, String>(2);
		}
        if(request instanceof UploadAwareWebRequest) {
            this.fileUploader = ((UploadAwareWebRequest)request).getFileUploader();
        }
        // Reading the body here consumes the request's data stream once, up front. A read failure
        // is rethrown as a RuntimeException, so the constructor itself fails.
        this.bodyBytes = readRequestBody(request);
	}

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String getEncoding() {
        return encoding;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String getReasonPhrase() {
        return reasonPhrase;
    }

    @Override
    public Map<String,String> getResponseHeaders() {
        return responseHeaders;
    }

    @Override
    public InputStream getData() {
        return responseStream;
    }

	@Override
	public void run() {
		execute();
	}

	public void execute() {
		HttpURLConnection connection = null;
		InputStream response = null;
		String uriString = uri.toString();
		try {
            connection = connectionFactory.open(uri);
			connection.setDefaultUseCaches(false);
			connection.setUseCaches(false);
			// Redirects are not followed, so a 3xx status and its Location header pass straight
			// back to the caller.
			connection.setInstanceFollowRedirects(false);
			connection.setDoInput(true);
			connection.setRequestMethod(method.toString());

			// The cookie manager's cookies for this URL replace any Cookie header already present;
			// a null or empty cookie string leaves the headers as they are.
			String cookieLoad = cookieManager.getCookie(uriString);
			if (cookieLoad != null && !"".equals(cookieLoad)) {
				requestHeaders.put("Cookie", cookieLoad);
			}

			String contentTypeHeader = null;
			String originHeader = null;
			if (requestHeaders != null) {
				for (String header : requestHeaders.keySet()) {
					if (header != null) {
						String value = requestHeaders.get(header);
						connection.setRequestProperty(header, value);
						// Only for POST are content-type and origin captured, lowercased, as input
						// to detectUploadType below.
						if (method == HttpMethod.POST) {
							if ("content-type".equalsIgnoreCase(header)) {
								contentTypeHeader = value.toLowerCase();
							}
							if ("origin".equalsIgnoreCase(header)) {
								originHeader = value.toLowerCase();
							}
						}
					}
				}
				if (method == HttpMethod.POST && fileUploader != null) {
					uploadMode = fileUploader.detectUploadType(uriString, contentTypeHeader, originHeader);
				}
			}
			// With a body, output is enabled and the raw bytes are written, unless an upload type
			// was detected and an uploader exists, in which case the uploader writes it. Without a
			// body, output is disabled.
			if (bodyBytes != null) {
				connection.setDoOutput(true);
				if (uploadMode != UploadType.NOT_APPLICABLE) {
					if (fileUploader != null) {
						fileUploader.uploadBody(connection, bodyBytes, uploadMode);
					} else {
						connection.getOutputStream().write(bodyBytes);
					}
				} else {
					connection.getOutputStream().write(bodyBytes);
				}
				connection.getOutputStream().flush();
			} else {
				connection.setDoOutput(false);
			}

			// getResponseCode sends the request. Statuses of 400 or more read the error stream,
			// which can be null; then response and responseStream both stay null.
			statusCode = connection.getResponseCode();
			InputStream connectionStream;
			if (statusCode >= 400) {
				connectionStream = connection.getErrorStream();
			} else {
				connectionStream = connection.getInputStream();
			}

			if (connectionStream != null) {
				response = new LoggingInputStream(uriString, statusCode, connectionStream);
			}

			Map<String, List<String>> headers = connection.getHeaderFields();
			responseHeaders = convertHeaders(uriString, headers);
			ApplicationManager appState = ApplicationManager.getInstance();
			// No-cache headers are added after the conversion because they go into the converted
			// map and override any server values with the same names.
			if (!appState.getAppState().isCacheEnabled()) {
				addNoCacheHeaders();
			}
			reasonPhrase = connection.getResponseMessage();

			// The whole body is copied into memory so that the finally block can close the stream
			// and disconnect while the caller reads the buffered copy later.
			if (response != null) {
				ByteArrayOutputStream bytesLog = new ByteArrayOutputStream();
				streamPipe.pipe("response stream [" + uriString + "]", response, bytesLog);
				responseStream = new ByteArrayInputStream(bytesLog.toByteArray());
			}

			Set<String> headerNames = headers.keySet();
			String contentHeader = findContentTypeHeader(headerNames);
			applyResponseMetadata(connection, uriString, responseStream, contentHeader);
		} catch (Throwable e) {
			Log.e(TAG, e.getClass().getSimpleName() + " thrown: Error sending request for " + uriString);
			responseStream = errorPageProvider.buildErrorStream(uriString, e);
			statusCode = 404;
			reasonPhrase = "ERR_FILE_NOT_FOUND";
			mimeType = "text/html";
			encoding = "utf-8";
		} finally {
			// Closing the wrapper logs the CLOSE line. Any close failure is ignored so that
			// disconnect still runs.
			if (response != null) {
				try {
					response.close();
				} catch (IOException io) {
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

    /**
     * Returns null when the request has no data stream, and execute() reads that null as having no
     * body.
     */
    protected byte[] readRequestBody(XWalkWebResourceRequest request) {
        byte[] bodyBytes = null;
        if(request.getData() != null) {
            try {
                bodyBytes = IOUtils.toByteArray(request.getData());
            } catch (Throwable e) {
                Log.e(TAG, "Error getting request bytes", e);
                throw new RuntimeException("Error getting request bytes", e);
            }
        }
        return bodyBytes;
    }

    /**
     * HttpURLConnection uses a null key for the status line, so that entry is skipped. Multiple
     * values are joined, for example Vary "Accept" and "Origin" become "Accept, Origin". Each
     * Set-Cookie value is also stored in the cookie manager for this URL, and the header is still
     * copied.
     */
    protected Map<String,String> convertHeaders(String uriString, Map<String,List<String>> headers) {
        Map<String,String> copy = new HashMap<String,String>(headers.size() << 1);
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String key = entry.getKey();
			if (key == null || IGNORED_HEADERS.contains(key.toLowerCase())) {
				continue;
			}
            List<String> values = entry.getValue();
            if (key.toLowerCase().equals("set-cookie")) {
                for (String value : values) {
                    cookieManager.setCookie(uriString, value);
                }
            }
            copy.put(key, TextUtils.join(", ", values));
        }
        return copy;
    }

    /**
     * Returns the header name exactly as the server sent it, for example "Content-type", or null
     * if there is none; the search is case-insensitive.
     */
    protected String findContentTypeHeader(Set<String> headerNames) {
        String contentType = null;
        for (String header : headerNames) {
            if (header != null && "content-type".equalsIgnoreCase(header)) {
                contentType = header;
                break;
            }
        }
        return contentType;
    }

    /**
     * With a content type, the mime type is that value stripped of its parameters, unless it
     * contains "jsessionid", in which case the full value is kept; the encoding is the charset
     * taken from it. Without one, the mime type is guessed from the URL, then from the buffered
     * body, and the encoding is left unset.
     */
    protected void applyResponseMetadata(HttpURLConnection connection, String uriString, InputStream responseStream, String contentHeader) {
        String contentType;
        if (contentHeader != null) {
            contentType = connection.getHeaderField(contentHeader);
        } else {
            contentType = null;
        }
        if (contentType != null) {
            mimeType = UrlUtils.stripParameters(contentType);
            if (contentType.contains("jsessionid")) {
                mimeType = contentType;
            }
            encoding = UrlUtils.getCharset(contentType);
        } else {
            mimeType = UrlUtils.guessMimeTypeFromName(uriString);
            if (mimeType == null) {
                mimeType = UrlUtils.guessMimeTypeFromStream(responseStream);
            }
        }
    }

    protected void addNoCacheHeaders() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.add(Calendar.HOUR, -1);
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        String expiry = formatter.format(cal.getTime());
        responseHeaders.put("Expires", expiry);
        responseHeaders.put("Pragma", "no-cache");
        responseHeaders.put("Cache-Control", "no-cache, no-store, must-revalidate");
    }

}
