package net.cyvolor.iam.data.network;

import net.cyvolor.iam.extension.emulation.runtime.ExtensionBridge;
import net.cyvolor.iam.extension.emulation.request.intercept.RefererExtractor;
import net.cyvolor.iam.extension.emulation.request.intercept.resource.ExtensionResourceResolver;

/**
 * Holds the shared extension resource resolver
 */
public class SharedResourceHandler {
    /***
     * The singleton instance
     */
    private static ExtensionResourceResolver instance = null;

    /***
     * The instance mutex
     */
    private static final Object lock = new Object();


    /***
     * Return the singleton instance
     *
     * @param bridge The extension bridge
     * @param requestHelper Request/response callbacks
     * @param originHandler The referer extractor
     *
     * @return The instance
     */
    public static ExtensionResourceResolver getInstance(final ExtensionBridge bridge, final RequestFactory requestHelper,
        final RefererExtractor originHandler) {
        // The instance is built with the first caller's bridge, factory and extractor. Later
        // arguments are ignored.
        synchronized (lock) {
            if (instance == null) {
                instance = new ExtensionResourceResolver(bridge, requestHelper, originHandler);
            }
        }
        return instance;
    }
}
