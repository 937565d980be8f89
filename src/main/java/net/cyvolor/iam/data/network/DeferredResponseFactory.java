package net.cyvolor.iam.data.network;

import net.cyvolor.iam.extension.emulation.request.intercept.response.DeferredResponse;
import net.cyvolor.iam.extension.emulation.request.intercept.response.ResponseData;

/**
 * Creates deferred responses
 */
public class DeferredResponseFactory {
    /**
     * Create an instance
     *
     * @param responseData The request parameters
     * @return The deferred response
     */
    public DeferredResponse createResponse(final ResponseData responseData) {
        // Each call builds a new, unshared response object.
        return new DeferredResponse(responseData);
    }
}
