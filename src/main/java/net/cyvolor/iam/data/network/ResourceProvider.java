package net.cyvolor.iam.data.network;

import javax.inject.Provider;

import net.cyvolor.iam.extension.emulation.request.intercept.resource.ViewJsonResolver;

/**
 * A resource loader wrapper
 */
public class ResourceProvider implements Provider<Object> {
    /**
     * The host view identifier
     */
    private String viewId;

    /**
     * A flag for whether JavaScript has been enabled on the view
     */
    private boolean enabled;

    private final RequestFactory callbacks;

    @Override
    public Object get() {
        return create();
    }

    /**
     * Create an instance
     * @param webViewId The view identifier
     * @param javaScript A flag for whether JavaScript is enabled
     * @param requestHelper Request/response callbacks
     */
    public ResourceProvider(final String webViewId, final boolean javaScript,
            final RequestFactory requestHelper) {
        // The view id and JavaScript flag are captured at construction, so a later toggle is not
        // seen.
        this.viewId = webViewId;
        this.enabled = javaScript;
        this.callbacks = requestHelper;
    }

    /**
     * Return a ViewJsonResolver instance
     *
     * @return A new resolver instance
     */
    public ViewJsonResolver create() {
        // Each call builds a new resolver.
        return new ViewJsonResolver(viewId, enabled, callbacks);
    }
}
