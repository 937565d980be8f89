/*
 * Serves "iam-extension" URLs, where the host is the extension id and the path is the resource
 * name. When the referer shows the request coming from outside that same extension,
 * extensionBridge must confirm the resource is accessible, or resolve throws. The resource is then
 * built by the bridge, wrapped in an ExtensionResourceResponse and handed to the deferred response
 * factory. Each failure surfaces as an IOException that carries the underlying exception, if any,
 * as its cause.
 */
package net.cyvolor.iam.extension.emulation.request.intercept.resource;

import android.net.Uri;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.xwalk.core.XWalkWebResourceRequest;

import net.cyvolor.iam.data.network.DeferredResponseFactory;
import net.cyvolor.iam.extension.emulation.request.intercept.RefererExtractor;
import net.cyvolor.iam.extension.emulation.request.intercept.response.DeferredResponse;
import net.cyvolor.iam.extension.emulation.runtime.ExtensionBridge;
import net.cyvolor.iam.extension.emulation.runtime.ExtensionResource;

@Singleton
public class ExtensionResourceResolver implements ResourceResolver {

    private final ExtensionBridge extensionBridge;
    private final DeferredResponseFactory responseFactory;
    private final RefererExtractor refererExtractor;

    @Inject
    public ExtensionResourceResolver(ExtensionBridge extensionBridge, DeferredResponseFactory responseFactory,
                                     RefererExtractor refererExtractor) {
        this.extensionBridge = extensionBridge;
        this.responseFactory = responseFactory;
        this.refererExtractor = refererExtractor;
    }

    @Override
    public boolean canHandle(Uri uri) {
        return "iam-extension".equals(uri.getScheme());
    }

    @Override
    public DeferredResponse resolve(XWalkWebResourceRequest request) throws IOException {
        ExtensionResource resource = null;
        JSONException error = null;
        String extensionId = request.getUrl().getHost();
        String resourceName = request.getUrl().getPath();

        Uri source = refererExtractor.extractReferer(request);
        boolean isCrossUrl = source != null
                && !("iam-extension".equals(source.getScheme())
                && extensionId.equals(source.getHost()));

        if(isCrossUrl) {
            boolean accessible = false;
            Exception error1 = null;

            // A MalformedURLException or JSONException leaves accessible false, so the request is
            // refused with that exception as the cause.
            try {
                accessible = extensionBridge.hasResource(extensionId, resourceName);
            } catch (MalformedURLException ex) {
                error1 = ex;
            } catch (JSONException ex) {
                error1 = ex;
            }

            if(!accessible) {
                String site = source != null
                        ? source.toString()
                        : "browser page";
                throw new IOException("Resource ["+resourceName+"] in extension ["+extensionId
                        + "] is not accessible from [" + site + "]", error1);
            }
        }

        // A JSONException and a null resource both end in the same "does not exist" IOException.
        try {
            resource = extensionBridge.buildResourceResponse(extensionId, resourceName);
        } catch (JSONException ex) {
            error = ex;
        }

        if(resource == null) {
            throw new IOException("Resource ["+resourceName+"] does not exist in extension ["
                    +extensionId+"]", error);
        }

        return responseFactory.createResponse(new ExtensionResourceResponse(resource));
    }

}
