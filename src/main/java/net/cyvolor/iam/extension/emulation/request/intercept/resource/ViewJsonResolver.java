package net.cyvolor.iam.extension.emulation.request.intercept.resource;

import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.xwalk.core.XWalkWebResourceRequest;

import net.cyvolor.iam.data.network.DeferredResponseFactory;
import net.cyvolor.iam.extension.emulation.request.intercept.response.DeferredResponse;
import net.cyvolor.iam.extension.emulation.request.intercept.response.ResponseData;

public class ViewJsonResolver implements ResourceResolver {

    private static final String TAG = ViewJsonResolver.class.getName();
    /**
     * One static map is returned by every response, so any consumer that modifies it changes the
     * headers for all later responses.
     */
    private static final Map<String,String> DEFAULT_HEADERS = new HashMap<String,String>() {
        {
            put("Access-Control-Allow-Origin", "*");
            put("Cache-Control", "no-cache, no-store, must-revalidate");
            put("Expires", "0");
        }
    };

    private byte[] viewInfoJson;
    private final DeferredResponseFactory responseFactory;

    @Inject
    public ViewJsonResolver(String id, boolean isBackgroundPage, DeferredResponseFactory responseFactory) {
        try {
            // Example: id "tab1" with isBackgroundPage true gives {"viewId":"tab1",
            // "isBackgroundPage":true}.
            viewInfoJson = ("{\"viewId\":\""+id+"\", \"isBackgroundPage\":"+isBackgroundPage+"}")
                    .getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "This will never happen.");
            viewInfoJson = new byte[0];
        }
        this.responseFactory = responseFactory;
    }

    @Override
    public boolean canHandle(Uri uri) {
        return ("iam://view").equals(uri.toString());
    }

    @Override
    public DeferredResponse resolve(XWalkWebResourceRequest request) {
        // A new stream is created for each call because a stream can be read only once, while the
        // byte array behind it is shared.
        final ByteArrayInputStream stream = new ByteArrayInputStream(viewInfoJson);
        return responseFactory.createResponse(new ResponseData() {

            @Override
            public String getMimeType() {
                return "application/json";
            }

            @Override
            public String getEncoding() {
                return "UTF-8";
            }

            @Override
            public int getStatusCode() {
                return 200;
            }

            @Override
            public String getReasonPhrase() {
                return "OK";
            }

            @Override
            public Map<String,String> getResponseHeaders() {
                return DEFAULT_HEADERS;
            }

            @Override
            public InputStream getData() {
                return stream;
            }

            @Override
            public void run() {

            }
        });
    }

}
