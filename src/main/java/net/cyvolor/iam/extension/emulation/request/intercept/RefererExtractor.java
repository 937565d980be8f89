/*
 * Reads the Referer request header and parses it into a Uri, returning null when the header is
 * missing or empty.
 */
package net.cyvolor.iam.extension.emulation.request.intercept;

import android.net.Uri;

import org.xwalk.core.XWalkWebResourceRequest;

public class RefererExtractor {

	public Uri extractReferer(XWalkWebResourceRequest request) {
		String referer = request.getRequestHeaders().get("Referer");
		return referer != null && !referer.isEmpty() ? Uri.parse(referer) : null;
	}
}
