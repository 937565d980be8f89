/*
 * Base response description that is also a Runnable, doing its work when run. By default it
 * reports status 204, an empty MIME type, encoding and reason phrase, a mutable empty header map
 * that listeners may edit, and an empty body.
 */
package net.cyvolor.iam.extension.emulation.request.intercept.response;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class ResponseData implements Runnable {

	private final Map<String, String> headers = new HashMap<>();

	private final InputStream data = new ByteArrayInputStream(new byte[0]);

	public String getMimeType() {
		return "";
	}

	public String getEncoding() {
		return "";
	}

	public int getStatusCode() {
		return 204;
	}

	public String getReasonPhrase() {
		return "";
	}

	public Map<String, String> getResponseHeaders() {
		return headers;
	}

	public InputStream getData() {
		return data;
	}
}
