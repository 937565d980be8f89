package net.cyvolor.iam.data.network;

import net.cyvolor.iam.extension.emulation.runtime.ExtensionBridge;
import net.cyvolor.iam.extension.emulation.request.intercept.RefererExtractor;
import net.cyvolor.iam.extension.emulation.request.intercept.resource.ExtensionResourceResolver;

/**
 * Holds the shared extension resource resolver
 */
public class SharedExtensionResourceResolverHolder {
    /***
     * The singleton instance
     */
    private static ExtensionResourceResolver instance = null;

    /***
     * The bridge that the instance was built with
     */
    private static ExtensionBridge instanceBridge = null;

    /***
     * The instance mutex
     */
    private static final Object lock = new Object();


    /***
     * Return the singleton instance
     *
     * @param bridge The extension bridge
     * @param responseFactory The deferred response factory
     * @param refererExtractor The referer extractor
     *
     * @return The instance
     */
    public static ExtensionResourceResolver getInstance(final ExtensionBridge bridge, final DeferredResponseFactory responseFactory,
        final RefererExtractor refererExtractor) {
        // The instance is built again when a new browser start hands in its own bridge; the
        // factory and extractor of the caller that builds it are kept.
        synchronized (lock) {
            // Bridges are compared by identity. A rebuild keeps the new caller's factory and
            // extractor.
            if (instance == null || instanceBridge != bridge) {
                instance = new ExtensionResourceResolver(bridge, responseFactory, refererExtractor);
                instanceBridge = bridge;
            }
        }
        // Instances handed out before a rebuild keep the old bridge; only later calls see the new
        // resolver.
        return instance;
    }
}
