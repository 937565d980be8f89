package net.cyvolor.iam.data.network;

import java.util.Collection;

import javax.inject.Provider;

import net.cyvolor.iam.extension.emulation.request.intercept.config.ObjectCollection;

/**
 * Provides the header collection
 */
public class ObjectCollectionProvider implements Provider<Object> {
    /***
     * The set of request interceptors
     */
    private Collection<Object> interceptors;

    /**
     * Gives each get() call a new collection built from the same interceptor list.
     */
    @Override
    public Object get() {
        // Returns an ObjectCollection typed as Object, as Provider<Object> requires, so callers
        // must cast it.
        return create();
    }

    /***
     * Create an instance
     *
     * @param interceptors The list of intercept handlers
     */
    public ObjectCollectionProvider(final Collection<Object> interceptors) {
        // The list is stored, not copied, so later changes to it are seen by create().
        this.interceptors = interceptors;
    }

    /***
     * Create a header collection
     *
     * @return The header collection
     */
    public ObjectCollection create() {
        // Each call builds a new collection.
        return new ObjectCollection(interceptors);
    }
}
