package net.cyvolor.iam.data.network;

import net.cyvolor.iam.extension.emulation.request.intercept.response.DeferredResponse;
import net.cyvolor.iam.extension.emulation.request.intercept.response.ResponseData;

/**
 * Creates deferred responses
 */
public class RequestFactory {
    /**
     * Create an instance
     *
     * @param requestParameters The request parameters
     * @return The deferred response
     */
    public DeferredResponse createRequest(final ResponseData requestParameters) {
        // Each call builds a new, unshared response object.
        return new DeferredResponse(requestParameters);
    }
}
