/*
 * Terminal filter that hands a request to the first ResourceResolver, in collection order, whose
 * canHandle accepts the URL. It never calls chain.proceed, so filters placed after it never run.
 * When no resolver matches it returns null, and XWalk then loads the URL itself.
 */
package net.cyvolor.iam.extension.emulation.request.intercept.filter;

import java.io.IOException;
import java.util.Collection;

import javax.inject.Inject;

import net.cyvolor.iam.extension.emulation.request.intercept.RequestChain;
import net.cyvolor.iam.extension.emulation.request.intercept.resource.ResourceResolver;
import net.cyvolor.iam.extension.emulation.request.intercept.response.DeferredResponse;

import org.xwalk.core.XWalkWebResourceRequest;

public class ResourceDispatcher implements RequestFilter {

	private final Collection<ResourceResolver> resources;

	@Inject
	public ResourceDispatcher(Collection<ResourceResolver> resources) {
		this.resources = resources;
	}

	@Override
	public DeferredResponse apply(XWalkWebResourceRequest request, RequestChain chain) throws IOException {
		for (ResourceResolver resource : resources) {
			if (resource.canHandle(request.getUrl())) {
				return resource.resolve(request);
			}
		}

		return null;
	}
}
