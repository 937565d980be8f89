/*
 * Replaces the User-Agent request header with the single injected string before proceeding.
 * Requests therefore go out with that agent unless a later filter changes it again.
 */
package net.cyvolor.iam.extension.emulation.request.intercept.filter;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.cyvolor.iam.extension.emulation.request.intercept.RequestChain;
import net.cyvolor.iam.extension.emulation.request.intercept.response.DeferredResponse;

import org.xwalk.core.XWalkWebResourceRequest;

@Singleton
public class UserAgentFilter implements RequestFilter {

	private final String userAgent;

	@Inject
	public UserAgentFilter(String userAgent) {
		this.userAgent = userAgent;
	}

	@Override
	public DeferredResponse apply(XWalkWebResourceRequest request, RequestChain chain) throws IOException {
		// put overwrites whatever agent the page sent under this exact key.
		request.getRequestHeaders().put("User-Agent", userAgent);
		return chain.proceed(request);
	}
}
