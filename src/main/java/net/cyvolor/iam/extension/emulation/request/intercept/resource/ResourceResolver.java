/*
 * Contract for request handlers: canHandle picks a resolver by URI, and resolve returns a
 * DeferredResponse or throws IOException when it cannot serve the request.
 */
package net.cyvolor.iam.extension.emulation.request.intercept.resource;

import android.net.Uri;

import java.io.IOException;

import org.xwalk.core.XWalkWebResourceRequest;

import net.cyvolor.iam.extension.emulation.request.intercept.response.DeferredResponse;

public interface ResourceResolver {

    boolean canHandle(Uri uri);

    DeferredResponse resolve(XWalkWebResourceRequest request) throws IOException;

}
