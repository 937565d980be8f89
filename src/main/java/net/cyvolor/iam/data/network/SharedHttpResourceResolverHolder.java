package net.cyvolor.iam.data.network;

import net.cyvolor.iam.extension.emulation.request.intercept.StreamPipe;
import net.cyvolor.iam.extension.emulation.request.intercept.resource.ErrorPageProvider;
import net.cyvolor.iam.extension.emulation.request.intercept.resource.HttpResourceResolver;

/**
 * Holds the shared HTTP resource resolver
 */
public class SharedHttpResourceResolverHolder {
    /***
     * The singleton instance
     */
    private static HttpResourceResolver instance = null;

    /***
     * The instance mutex
     */
    private static final Object lock = new Object();

    /***
     * Return the singleton instance
     *
     * @param resourceSource An error resource source
     * @param connectionFactory The connection factory
     * @param streamPipe A stream pipe
     * @param responseFactory The deferred response factory
     *
     * @return The instance
     */
    public static HttpResourceResolver getInstance(final ErrorPageProvider resourceSource, final ConnectionFactory connectionFactory,
        final StreamPipe streamPipe, final DeferredResponseFactory responseFactory) {
        // Only the first call's arguments are used. Later connection factories and error sources
        // are ignored.
        synchronized (lock) {
            // Checked under the lock so concurrent first calls build one resolver.
            if (instance == null) {
                instance = new HttpResourceResolver(resourceSource, connectionFactory, streamPipe, responseFactory);
            }
        }
        // Nothing resets the field, so the first resolver serves the rest of the process.
        return instance;
    }
}
