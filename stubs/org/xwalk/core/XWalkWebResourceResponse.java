// Stand-in for Crosswalk's org.xwalk.core.XWalkWebResourceResponse (the web engine is not served by any registry).
package org.xwalk.core;

import java.io.InputStream;
import java.util.Map;

public class XWalkWebResourceResponse {
    // Crosswalk keeps its native peer here; the project reads this field by reflection.
    private Object bridge;
    private String mimeType;
    private String encoding;
    private int statusCode = 200;
    private String reasonPhrase = "OK";
    private Map<String, String> responseHeaders;
    private InputStream data;

    public XWalkWebResourceResponse(XWalkView view) {
        this.bridge = view;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getEncoding() {
        return encoding;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    /**
     * Always null in this stub, which has no setResponseHeaders as Crosswalk does.
     */
    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    public InputStream getData() {
        return data;
    }

    public void setStatusCodeAndReasonPhrase(int statusCode, String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setData(InputStream data) {
        this.data = data;
    }
}
