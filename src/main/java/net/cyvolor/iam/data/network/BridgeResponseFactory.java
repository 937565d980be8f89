package net.cyvolor.iam.data.network;

import net.cyvolor.iam.extension.emulation.request.intercept.response.BridgeResponse;
import net.cyvolor.iam.extension.emulation.request.intercept.response.DeferredResponse;

import org.xwalk.core.XWalkView;

/**
 * Creates bridge responses for a view
 */
public class BridgeResponseFactory {
    /**
     * Every bridge response created by this factory is bound to this single view.
     */
    private final XWalkView webView;

    /**
     * Create an instance
     *
     * @param webView The view
     */
    public BridgeResponseFactory(final XWalkView webView) {
        // Every response from this factory targets this view; another view needs its own factory.
        this.webView = webView;
    }

    /**
     * Create a bridge response
     *
     * @param deferredResponse The deferred response
     * @return A bridge response
     */
    public BridgeResponse createResponse(final DeferredResponse deferredResponse)
            throws IllegalAccessException {
        // Each call builds a new BridgeResponse around the given deferred response. The
        // constructor may throw IllegalAccessException.
        return new BridgeResponse(webView, deferredResponse);
    }
}
