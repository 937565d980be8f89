package net.cyvolor.iam.data.network;

import java.util.Collection;

import net.cyvolor.iam.extension.emulation.request.intercept.filter.ResourceDispatcher;
import net.cyvolor.iam.extension.emulation.request.intercept.resource.ResourceResolver;

/**
 * Creates resource dispatchers
 */
public class ResourceDispatcherFactory {
    /***
     * Create an instance
     *
     * @param resourceResolvers The resource resolvers
     * @return The resource dispatcher
     */
    public static ResourceDispatcher create(final Collection<ResourceResolver> resourceResolvers) {
        // Each call builds a new dispatcher over the given resolvers.
        return new ResourceDispatcher(resourceResolvers);
    }
}
