package net.cyvolor.iam.extension.emulation.request.intercept.filter;

import java.io.IOException;
import java.util.Map;

import net.cyvolor.iam.extension.emulation.request.intercept.RequestChain;
import net.cyvolor.iam.extension.emulation.request.intercept.response.DeferredResponse;

import org.xwalk.core.XWalkWebResourceRequest;

public class CspFilter implements RequestFilter {

	@Override
	public DeferredResponse apply(XWalkWebResourceRequest request, RequestChain chain) throws IOException {
		// The filter proceeds first; the rewrite is attached only if a later filter produced a
		// response.
		DeferredResponse response = chain.proceed(request);
		if (response != null) {
			// Relaxes the page's Content-Security-Policy so that iam:// and iam-extension:// resources may load.
			response.getListeners().addListener((r)->{
				if (!request.getUrl().toString().contains("iam-extension")) {
					Map<String, String> headers = r.getResponseHeaders();
					if (headers != null) {
						for (String key : headers.keySet()) {
							if (key != null) {
								// Header names are compared ignoring case, and the value is
								// replaced under the same key.
								if (key.equalsIgnoreCase("content-security-policy")) {
									String[] policies = headers.get(key).split(";");

									String newPolicy = "";
									for (String policy : policies) {
										if (policy.contains("report-uri")) {
											newPolicy += policy + "; ";
										} else if (policy.contains("style-src")) {
											newPolicy += "style-src 'unsafe-inline' *; ";
										} else if (policy.contains("sandbox")) {
											newPolicy += " sandbox allow-forms allow-same-origin allow-scripts allow-top-navigation; ";
										} else {
											int spaceI = policy.indexOf(" ");
											if (spaceI != -1) {
												String original = policy.substring(0, spaceI);
												String next = policy.substring(spaceI, policy.length());

												// Directives containing 'none' are copied unchanged
												// rather than widened.
												boolean isCspNone = next.contains("'none'");
												if (!isCspNone) {
													String generatedPolicy = original + next + " iam://* iam-extension://*";
													newPolicy += generatedPolicy + "; ";
												} else {
													newPolicy += policy + "; ";
												}
											} else {
												newPolicy += policy + "; ";
											}
										}

									}

									headers.put(key, newPolicy);
								}
							}
						}
					}
				}
			});
		}
		return response;
	}
}
