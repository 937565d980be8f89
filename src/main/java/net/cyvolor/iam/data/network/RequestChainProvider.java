package net.cyvolor.iam.data.network;

import java.util.List;

import javax.inject.Provider;

import net.cyvolor.iam.extension.emulation.request.intercept.InterceptorChain;
import net.cyvolor.iam.extension.emulation.request.intercept.RequestChain;
import net.cyvolor.iam.extension.emulation.request.intercept.filter.RequestFilter;

/**
 * Provides the request chain
 */
public class RequestChainProvider implements Provider<RequestChain> {
    /**
     * The list of request interceptors
     */
    private final List<RequestFilter> interceptors;

    /**
     * The same factory is passed to every chain this provider builds.
     */
    private final DeferredResponseFactory responseFactory;

    /**
     * Injection calls this; since every call builds a fresh chain, two consumers never share one.
     */
    @Override
    public RequestChain get() {
        return create();
    }

    /**
     * Create an instance
     *
     * @param interceptors The set of request interceptors
     * @param responseFactory The deferred response factory
     */
    public RequestChainProvider(final List<RequestFilter> interceptors,
            final DeferredResponseFactory responseFactory) {
        // The list is stored, not copied, so later changes to it are seen by create().
        this.interceptors = interceptors;
        // The same response factory goes into every chain.
        this.responseFactory = responseFactory;
    }

    /**
     * Create an instance
     *
     * @return The request chain
     */
    public RequestChain create() {
        // Each call builds a new chain over the same list and factory.
        return new InterceptorChain(interceptors,
                responseFactory);
    }
}
