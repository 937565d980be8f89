package net.cyvolor.iam.data.network;

import net.cyvolor.iam.extension.emulation.request.intercept.filter.UserAgentFilter;

/**
 * Holds the shared user-agent filter
 */
public class SharedUserAgentFilterHolder {
    /***
     * The singleton instance
     */
    private static UserAgentFilter instance = null;

    /***
     * The instance mutex
     */
    private static final Object lock = new Object();


    /***
     * Return the singleton instance
     *
     * @param userAgent The client user agent string
     *
     * @return The instance
     */
    public static UserAgentFilter getInstance(final String userAgent) {
        // Only the first user agent is kept, even though the constructor of InterceptorModule may
        // compute a different one later.
        synchronized (lock) {
            // Checked under the lock so concurrent first calls build one filter; later calls get
            // it whatever userAgent they pass.
            if (instance == null) {
                instance = new UserAgentFilter(userAgent);
            }
        }
        return instance;
    }
}
