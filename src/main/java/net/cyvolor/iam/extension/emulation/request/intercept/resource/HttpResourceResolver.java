/*
 * Handles every URL whose scheme starts with "http", which covers both http and https. For each
 * request it creates a new HttpResourceFetcher and hands it to the deferred response factory,
 * which decides when the fetcher's run() does the network work. The collaborators are injected
 * once, because this resolver is a singleton, and are shared by every fetcher it creates.
 */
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
    private final ConnectionFactory connectionFactory;
    private final StreamPipe streamPipe;
    final DeferredResponseFactory responseFactory;

    @Inject
    public HttpResourceResolver(ErrorPageProvider errorPageProvider, ConnectionFactory connectionFactory,
                                StreamPipe streamPipe, DeferredResponseFactory responseFactory) {
        this.errorPageProvider = errorPageProvider;
        this.connectionFactory = connectionFactory;
        this.streamPipe = streamPipe;
        this.responseFactory = responseFactory;

        // Clearing the process-wide default CookieHandler stops HttpURLConnection from managing
        // cookies itself. Cookies then flow only through the XWalk cookie manager that
        // HttpResourceFetcher reads and writes.
        CookieHandler.setDefault(null);
    }

    @Override
    public boolean canHandle(Uri uri) {
        return uri.getScheme().startsWith("http");
    }

    @Override
    public DeferredResponse resolve(XWalkWebResourceRequest request) {
        return responseFactory.createResponse(new HttpResourceFetcher(
                request, connectionFactory, streamPipe, errorPageProvider));
    }

}
