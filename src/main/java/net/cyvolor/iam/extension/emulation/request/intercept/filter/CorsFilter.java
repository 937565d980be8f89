/*
 * Adds CORS handling for requests that come from an extension background page; all other requests
 * pass through unchanged. A preflight OPTIONS request is answered directly with a 200 and allow
 * headers, without reaching later filters. Any other method proceeds down the chain. A listener
 * then edits the headers of the eventual response once it is produced: it allows any origin and
 * exposes the non-simple header names.
 */
package net.cyvolor.iam.extension.emulation.request.intercept.filter;

import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.cyvolor.iam.extension.emulation.request.intercept.RefererExtractor;
import net.cyvolor.iam.extension.emulation.request.intercept.RequestChain;
import net.cyvolor.iam.extension.emulation.request.intercept.config.ObjectCollection;
import net.cyvolor.iam.extension.emulation.request.intercept.resource.UploadAwareWebRequest;
import net.cyvolor.iam.extension.emulation.request.intercept.response.DeferredResponse;
import net.cyvolor.iam.extension.emulation.request.intercept.response.ResponseData;

import org.xwalk.core.XWalkWebResourceRequest;

@Singleton
public class CorsFilter implements RequestFilter {

	private final ObjectCollection headerSet;
	/**
	 * Kept as a string because it goes straight into the Access-Control-Max-Age header.
	 */
	private final String maxAge;
	private final RefererExtractor referer;

	@Inject
	public CorsFilter(ObjectCollection headerSet, int maxAge, RefererExtractor referer) {
		this.headerSet = headerSet;
		this.maxAge = Integer.toString(maxAge);
		this.referer = referer;
	}

	@Override
	public DeferredResponse apply(XWalkWebResourceRequest request, RequestChain chain) throws IOException {
		DeferredResponse response = null;

		// CORS headers are added only for requests from an extension background page.
		boolean patch = request instanceof UploadAwareWebRequest && ((UploadAwareWebRequest) request).isFromBackgroundPage();

		if (patch) {
			if ("OPTIONS".equals(request.getMethod())) {
				final String headers = request.getRequestHeaders().get("Access-Control-Request-Headers");
				Map<String, String> corsResponse = new HashMap<>(headers != null ? 8 : 6);
				corsResponse.put("Access-Control-Allow-Origin", "*");
				corsResponse.put("Access-Control-Max-Age", maxAge);
				corsResponse.put("Access-Control-Allow-Methods", "POST, GET, PUT, DELETE, OPTIONS");
				if (headers != null) {
					// Echoes the requested header names back, so whatever the page asked to send
					// is allowed.
					corsResponse.put("Access-Control-Allow-Headers", headers);
				}
				response = chain.resolve(new ResponseData() {
					@Override
					public int getStatusCode() {
						return 200;
					}

					@Override
					public String getReasonPhrase() {
						return "OK";
					}

					@Override
					public Map<String, String> getResponseHeaders() {
						return corsResponse;
					}

					@Override
					public void run() {

					}
				});
			} else {
				response = chain.proceed(request);
				if (response != null) {
					// The listener runs when the deferred response is first run, or at once if it
					// has already run. Either way, the headers are edited before BridgeResponse
					// returns them to XWalk.
					response.getListeners().addListener((r) -> {
						Map<String, String> hs = r.getResponseHeaders();
						if (hs != null) {
							String join = TextUtils.join(" ", hs.keySet());
							// Example: the keys "Content-Type X-Id ETag" become " X-Id ETag" after
							// removal. Trimming gives "X-Id ETag", and the final replacement gives
							// "X-Id, ETag".
							join = join.replaceAll("(?i)Cache-Control|Content-Language|Content-Type|Expires|Last-Modified|Pragma", "").trim().replaceAll("\\s+", ", ");

							// The expose header is only added when at least one name is left.
							if (join.length() > 0) {
								hs.put("Access-Control-Expose-Headers", join);
							}
							hs.put("Access-Control-Allow-Origin", "*");
						}
					});
				}
			}
		} else {
			response = chain.proceed(request);
		}
		return response;
	}
}
