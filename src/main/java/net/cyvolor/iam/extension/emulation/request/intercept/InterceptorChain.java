/*
 * Runs a request through an ordered list of RequestFilters, one filter per proceed call. Each
 * filter receives the chain itself and calls proceed again to pass the request on, so the filters
 * nest. The list is copied and walked with a single iterator, which means an instance serves one
 * request only. Once the filters run out, proceed returns null.
 */
package net.cyvolor.iam.extension.emulation.request.intercept;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

import net.cyvolor.iam.data.network.DeferredResponseFactory;
import net.cyvolor.iam.extension.emulation.request.intercept.filter.RequestFilter;
import net.cyvolor.iam.extension.emulation.request.intercept.response.DeferredResponse;
import net.cyvolor.iam.extension.emulation.request.intercept.response.ResponseData;

import org.xwalk.core.XWalkWebResourceRequest;

public class InterceptorChain implements RequestChain {

	private final DeferredResponseFactory resolver;
	private final Iterator<RequestFilter> iterator;

	@Inject
	public InterceptorChain(List<RequestFilter> filters, DeferredResponseFactory resolver) {
		// Copying the list keeps later changes to the injected list from affecting this iterator.
		iterator = new ArrayList<>(filters).iterator();
		this.resolver = resolver;
	}

	@Override
	public DeferredResponse proceed(XWalkWebResourceRequest request) throws IOException {
		DeferredResponse response = null;

		if (iterator.hasNext()) {
			RequestFilter next = iterator.next();
			response = next.apply(request, this);
		}

		return response;
	}

	@Override
	public DeferredResponse resolve(ResponseData response) {
		// Filters that answer a request themselves use this to wrap their data instead of
		// proceeding.
		return resolver.createResponse(response);
	}
}
