package net.cyvolor.iam.data.network;

import net.cyvolor.iam.extension.emulation.request.intercept.RefererExtractor;
import net.cyvolor.iam.extension.emulation.request.intercept.filter.CorsFilter;
import net.cyvolor.iam.extension.emulation.request.intercept.config.ObjectCollection;

/**
 * Holds the shared CORS filter
 */
public class SharedCorsFilterHolder {
    /***
     * The singleton instance
     */
    private static CorsFilter instance = null;

    /***
     * The instance mutex
     */
    private static final Object lock = new Object();


    /***
     * Return the singleton instance
     *
     * @param headerCollection The header collection
     * @param priorityLimit The priority limit
     * @param refererExtractor The referer extractor
     *
     * @return The instance
     */
    public static CorsFilter getInstance(final ObjectCollection headerCollection, final int priorityLimit,
        final RefererExtractor refererExtractor) {
        // The arguments are used only on the first call. Later tabs get the filter built with the
        // first tab's collection, limit and extractor.
        synchronized (lock) {
            // Checked under the lock so two first callers cannot build two filters.
            if (instance == null) {
                instance = new CorsFilter(headerCollection, priorityLimit, refererExtractor);
            }
        }
        // Read after the lock is released; the field is never reset, so this is the instance set
        // under it.
        return instance;
    }
}
