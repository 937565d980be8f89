/*
 * Sets the Accept-Language request header to the single injected string, then passes the request
 * on down the chain, so filters after this one see that header.
 */
package net.cyvolor.iam.extension.emulation.request.intercept.filter;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.cyvolor.iam.extension.emulation.request.intercept.RequestChain;
import net.cyvolor.iam.extension.emulation.request.intercept.response.DeferredResponse;

import org.xwalk.core.XWalkWebResourceRequest;

@Singleton
public class LanguageFilter implements RequestFilter {

	private final String acceptLanguage;

	@Inject
	public LanguageFilter(String acceptLanguage) {
		this.acceptLanguage = acceptLanguage;
	}

	@Override
	public DeferredResponse apply(XWalkWebResourceRequest request, RequestChain chain) throws IOException {
		// put replaces any value already stored under this exact key.
		request.getRequestHeaders().put("Accept-Language", acceptLanguage);
		return chain.proceed(request);
	}
}
