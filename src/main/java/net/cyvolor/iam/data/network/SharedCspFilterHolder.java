package net.cyvolor.iam.data.network;

import net.cyvolor.iam.extension.emulation.request.intercept.filter.CspFilter;

/**
 * Holds the shared CSP filter
 */
public class SharedCspFilterHolder {
    /***
     * The singleton instance
     */
    private static CspFilter instance = null;

    /***
     * The instance mutex
     */
    private static final Object lock = new Object();


    /***
     * Return the singleton instance
     *
     * @return The instance
     */
    public static CspFilter getInstance() {
        // The filter is created once per process and shared by every tab's handler chain.
        synchronized (lock) {
            // The lock keeps concurrent first callers from building two filters.
            if (instance == null) {
                instance = new CspFilter();
            }
        }
        return instance;
    }
}
