package net.cyvolor.iam.data.network;

import net.cyvolor.iam.extension.emulation.request.intercept.StreamPipe;

/**
 * Holds the shared stream pipe
 */
public class SharedStreamPipeHolder {
    /***
     * The singleton instance
     */
    private static StreamPipe instance = null;

    /***
     * The instance mutex
     */
    private static final Object lock = new Object();


    /***
     * Return the singleton instance
     *
     * @return The instance
     */
    public static StreamPipe getInstance() {
        // One stream pipe is shared by the whole process.
        synchronized (lock) {
            // Built on first use under the lock and never replaced.
            if (instance == null) {
                instance = new StreamPipe();
            }
        }
        return instance;
    }
}
