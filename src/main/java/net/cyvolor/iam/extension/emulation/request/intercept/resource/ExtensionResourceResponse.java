/*
 * Adapts an ExtensionResource into ResponseData with a fixed 200 OK status. Mime type, encoding
 * and body come from the resource, and a Content-Security-Policy header is added when the resource
 * defines one. run() is the deferred step. When the resource path contains the last background
 * script's name, run() blocks on the extension's latch from ApplicationManager, holding the
 * response until the latch is released or 30 seconds pass.
 */
package net.cyvolor.iam.extension.emulation.request.intercept.resource;

import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.cyvolor.iam.extension.emulation.request.intercept.response.ResponseData;
import net.cyvolor.iam.extension.emulation.runtime.ExtensionResource;
import net.cyvolor.iam.state.ApplicationManager;

public class ExtensionResourceResponse extends ResponseData {

    private final ExtensionResource resource;

    /**
     * Built lazily on the first getResponseHeaders call, then cached, so every call returns the
     * same map instance.
     */
    private Map<String,String> headers;

    public ExtensionResourceResponse(ExtensionResource resource) {
        this.resource = resource;
    }

    @Override
    public String getMimeType() {
        return resource.getMimeType();
    }

    @Override
    public String getEncoding() {
        return resource.getEncoding();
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
        if(headers == null) {
            headers = new HashMap<String,String>(2);
            if(resource.getContentSecurityPolicy() != null) {
                headers.put("Content-Security-Policy", resource.getContentSecurityPolicy());
            }
        }
        return headers;
    }

    @Override
    public InputStream getData() {
        return resource.getArchiveStream();
    }

    @Override
    public void run() {
        String path = resource.getPath();
        String lastBackgroundScript = resource.getLastBackgroundScript();
        // If the two marks are present
        if(path != null && lastBackgroundScript != null) {
            // A plain substring test: path "/bg/main.js" with lastBackgroundScript "main.js"
            // matches, so the response waits.
            boolean waitForBackgroundPageLoad = path.contains(lastBackgroundScript);
            if (waitForBackgroundPageLoad) {
                String appId = resource.getId();
                ApplicationManager applicationState = ApplicationManager.getInstance();
                // Blocks until the Chrome API emulation reports ready, at most 30 seconds
                CountDownLatch chromeReadyLatch = applicationState.getChromeReadyLatch(appId);
                try {
                    Log.i("ExtResResponse", "DEBUG: Waiting for Chrome emulation to be completed");

                    // The boolean returned by await is ignored, so a 30-second timeout carries on
                    // exactly as if the latch had been released.
                    chromeReadyLatch.await(30l, TimeUnit.SECONDS);

                    Log.i("ExtResResponse", "DEBUG: Finished waiting for Chrome emulation to be completed");

                } catch (InterruptedException e) {
                    Log.e("ExtResResponse", "Error waiting in background page load for the backgroundBridge.js to send us the Chrome APIs emulation ready message");
                }
            }
        }
    }

}
