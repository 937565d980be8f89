package net.cyvolor.iam.data.network;

import javax.inject.Provider;

import net.cyvolor.iam.extension.emulation.request.intercept.resource.ViewJsonResolver;

/**
 * A resource loader wrapper
 */
public class ViewJsonResolverProvider implements Provider<Object> {
    /**
     * The host view identifier
     */
    private String viewId;

    /**
     * A flag for whether the view is an extension background page
     */
    private boolean isBackgroundPage;

    /**
     * The same factory reference goes to every resolver this provider creates.
     */
    private final DeferredResponseFactory responseFactory;

    @Override
    public Object get() {
        // Returns the same kind of fresh resolver as create(), typed as Object because the
        // provider is a Provider<Object>.
        return create();
    }

    /**
     * Create an instance
     * @param webViewId The view identifier
     * @param isBackgroundPage A flag for whether the view is a background page
     * @param responseFactory The deferred response factory
     */
    public ViewJsonResolverProvider(final String webViewId, final boolean isBackgroundPage,
            final DeferredResponseFactory responseFactory) {
        // The view id and background page flag are captured at construction, so a later toggle is
        // not seen.
        this.viewId = webViewId;
        this.isBackgroundPage = isBackgroundPage;
        // Nothing here checks for null; the values go to each resolver as given.
        this.responseFactory = responseFactory;
    }

    /**
     * Return a ViewJsonResolver instance
     *
     * @return A new resolver instance
     */
    public ViewJsonResolver create() {
        // Each call builds a new resolver.
        return new ViewJsonResolver(viewId, isBackgroundPage, responseFactory);
    }
}
