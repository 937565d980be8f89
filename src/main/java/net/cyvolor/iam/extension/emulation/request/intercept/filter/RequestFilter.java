/*
 * One step of the request chain. A filter may change the request, answer it itself through
 * chain.resolve, or call chain.proceed and return or decorate that result; null means not handled.
 */
package net.cyvolor.iam.extension.emulation.request.intercept.filter;

import java.io.IOException;

import net.cyvolor.iam.extension.emulation.request.intercept.RequestChain;
import net.cyvolor.iam.extension.emulation.request.intercept.response.DeferredResponse;

import org.xwalk.core.XWalkWebResourceRequest;

public interface RequestFilter {

	DeferredResponse apply(XWalkWebResourceRequest request, RequestChain chain) throws IOException;
}
