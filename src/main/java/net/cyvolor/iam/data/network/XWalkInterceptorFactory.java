package net.cyvolor.iam.data.network;

import net.cyvolor.iam.extension.emulation.request.intercept.response.BridgeResponse;
import net.cyvolor.iam.extension.emulation.request.intercept.response.DeferredResponse;

import org.xwalk.core.XWalkView;

/**
 * Creates bridge responses for a view
 */
public class XWalkInterceptorFactory {
    /**
     * Every bridge response created by this factory is bound to this single view.
     */
    private final XWalkView webView;

    /**
     * Create an instance
     *
     * @param webView The view
     */
    public XWalkInterceptorFactory(final XWalkView webView) {
        this.webView = webView;
    }

    /**
     * Create a bridge response
     *
     * @param xWalkWebResourceRequest The deferred response
     * @return A bridge response
     */
    public BridgeResponse createInterceptor(final DeferredResponse xWalkWebResourceRequest)
            throws IllegalAccessException {
        // Each call builds a new BridgeResponse around the given deferred response. The
        // constructor may throw IllegalAccessException.
        return new BridgeResponse(webView, xWalkWebResourceRequest);
    }
}
