package net.cyvolor.iam.extension.emulation.request.intercept.resource;

import android.net.Uri;

import java.net.CookieHandler;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xwalk.core.XWalkWebResourceRequest;

import net.cyvolor.iam.data.network.ConnectionFactory;
import net.cyvolor.iam.data.network.DeferredResponseFactory;
import net.cyvolor.iam.extension.emulation.request.intercept.StreamPipe;
import net.cyvolor.iam.extension.emulation.request.intercept.response.DeferredResponse;

@Singleton
public class HttpResourceResolver implements ResourceResolver {

    private final ErrorPageProvider errorPageProvider;
    private final ConnectionFactory config;
    private final StreamPipe responseProvider;
    final DeferredResponseFactory settings;

    @Inject
    public HttpResourceResolver(ErrorPageProvider errorPageProvider, ConnectionFactory config,
                                StreamPipe responseProvider, DeferredResponseFactory settings) {
        this.errorPageProvider = errorPageProvider;
        this.config = config;
        this.responseProvider = responseProvider;
        this.settings = settings;

        CookieHandler.setDefault(null);
    }

    @Override
    public boolean canHandle(Uri uri) {
        return uri.getScheme().startsWith("http");
    }

    @Override
    public DeferredResponse resolve(XWalkWebResourceRequest request) {
        DeferredResponse data = settings.createResponse(new HttpResourceFetcher(
                request, config, responseProvider, errorPageProvider));
        return data;
    }

}
