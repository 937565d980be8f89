/*
 * Contract that filters use to continue: proceed hands a request to the next filter, and resolve
 * turns response data a filter builds itself into a DeferredResponse.
 */
package net.cyvolor.iam.extension.emulation.request.intercept;

import java.io.IOException;

import net.cyvolor.iam.extension.emulation.request.intercept.response.DeferredResponse;
import net.cyvolor.iam.extension.emulation.request.intercept.response.ResponseData;

import org.xwalk.core.XWalkWebResourceRequest;

public interface RequestChain {

	DeferredResponse resolve(ResponseData response);

	DeferredResponse proceed(XWalkWebResourceRequest request) throws IOException;
}
