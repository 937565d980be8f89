package net.cyvolor.iam.data.network;

import net.cyvolor.iam.extension.emulation.runtime.ExtensionBridge;
import net.cyvolor.iam.extension.emulation.request.intercept.config.InterceptorConfig;

/**
 * Holds the shared interceptor configuration
 */
public class SharedInterceptorConfigHolder {
    /***
     * The singleton instance
     */
    private static InterceptorConfig instance = null;

    /***
     * The instance mutex
     */
    private static final Object lock = new Object();


    /***
     * Return the singleton instance
     *
     * @param bridge The bridge
     * 
     * @return The instance
     */
    public static InterceptorConfig getInstance(final ExtensionBridge bridge) {
        // The instance keeps the first caller's bridge. Later bridges are ignored.
        synchronized (lock) {
            // Unlike the extension resource resolver, a different bridge does not rebuild this.
            if (instance == null) {
                instance = new InterceptorConfig(bridge);
            }
        }
        return instance;
    }
}
