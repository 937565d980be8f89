package net.cyvolor.iam.data.network;

import javax.inject.Provider;

import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceResponse;

/**
 * A response wrapper
 */
public class ResponseProvider implements Provider<XWalkWebResourceResponse> {
    /**
     * A view
     */
    private XWalkView webView;

    @Override
    public XWalkWebResourceResponse get() {
        return createResponse();
    }

    /**
     * Create an instance
     *
     * @param secureWebView The host page
     */
    public ResponseProvider(final XWalkView secureWebView) {
        // Responses are tied to this view.
        this.webView = secureWebView;
    }

    /**
     * Return a response
     *
     * @return An embedded response
     */
    public XWalkWebResourceResponse createResponse() {
        // Each call builds a new response for the view.
        return new XWalkWebResourceResponse(webView);
    }
}
