package net.cyvolor.iam.data.network;

import java.util.List;

import javax.inject.Provider;

import net.cyvolor.iam.extension.emulation.request.intercept.InterceptorChain;
import net.cyvolor.iam.extension.emulation.request.intercept.RequestChain;
import net.cyvolor.iam.extension.emulation.request.intercept.filter.RequestFilter;

/**
 * Provides the request chain
 */
public class HandlerListProvider implements Provider<RequestChain> {
    /**
     * The list of request interceptors
     */
    private final List<RequestFilter> interceptors;

    /**
     * The same factory is passed to every chain this provider builds.
     */
    private final RequestFactory callbacks;

    @Override
    public RequestChain get() {
        return create();
    }

    /**
     * Create an instance
     *
     * @param interceptors The set of request interceptors
     * @param requestHelper Request/response callbacks
     */
    public HandlerListProvider(final List<RequestFilter> interceptors,
            final RequestFactory requestHelper) {
        // The list is stored, not copied, so later changes to it are seen by create().
        this.interceptors = interceptors;
        this.callbacks = requestHelper;
    }

    /**
     * Create an instance
     *
     * @return The request chain
     */
    public RequestChain create() {
        // Each call builds a new chain over the same list and factory.
        return new InterceptorChain(interceptors,
                callbacks);
    }
}
