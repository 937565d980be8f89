package net.cyvolor.iam.data.network;

import net.cyvolor.iam.extension.emulation.request.intercept.filter.LanguageFilter;

/**
 * Holds the shared language filter
 */
public class SharedLanguageFilterHolder {
    /***
     * The singleton instance
     */
    private static LanguageFilter instance = null;

    /***
     * The instance mutex
     */
    private static final Object lock = new Object();


    /***
     * Return the singleton instance
     *
     * @param acceptLanguage The language string
     * @return The instance
     */
    public static LanguageFilter getInstance(final String acceptLanguage) {
        // Only the first call's acceptLanguage is used. Later arguments are ignored once the
        // instance exists.
        synchronized (lock) {
            // A language change while the process runs is not picked up; the first value stays.
            if (instance == null) {
                instance = new LanguageFilter(acceptLanguage);
            }
        }
        return instance;
    }
}
