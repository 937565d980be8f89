package net.cyvolor.iam.data.network;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Provider;

import net.cyvolor.iam.extension.emulation.runtime.ExtensionBridge;
import net.cyvolor.iam.extension.emulation.request.intercept.InterceptResourceClient;
import net.cyvolor.iam.extension.emulation.request.intercept.RefererExtractor;
import net.cyvolor.iam.extension.emulation.request.intercept.StreamPipe;
import net.cyvolor.iam.extension.emulation.request.intercept.filter.CorsFilter;
import net.cyvolor.iam.extension.emulation.request.intercept.filter.RequestFilter;
import net.cyvolor.iam.extension.emulation.request.intercept.resource.ErrorPageProvider;
import net.cyvolor.iam.extension.emulation.request.intercept.resource.HttpResourceResolver;
import net.cyvolor.iam.extension.emulation.request.intercept.resource.ResourceResolver;
import net.cyvolor.iam.state.ApplicationManager;
import net.cyvolor.iam.state.SessionState;
import net.cyvolor.iam.tab.TabView;
import net.serverdata.connectid.R;

import org.xwalk.core.XWalkPreferences;

/**
 * Provides the intercept resource client for a tab view
 */
public class InterceptorModule implements Provider<Object> {
    /***
     * The user-agent string
     */
    private String userAgent;

    /***
     * The value passed to the language filter
     */
    private String acceptLanguage;

    /****
     * The tab view
     */
    private TabView host;

    /**
     * The bridge
     */
    private ExtensionBridge emulation;

    /**
     * The session state
     */
    private SessionState appState;

    /**
     * An error resource source
     */
    private ErrorPageProvider resourceSource;

    @Override
    public Object get() {
        return createRequestHandler();
    }

    /***
     * Create an instance
     *
     * @param secureWebView The host page
     * @param bridge The emulation bridge
     * @param resourceSource An error resource source
     */
    public InterceptorModule(TabView secureWebView, ExtensionBridge bridge,
        ErrorPageProvider resourceSource) {
        this.host = secureWebView;
        this.emulation = bridge;
        this.resourceSource = resourceSource;

        // The session state must exist before the user agent is built, since the app id comes from
        // it.
        final SessionState sessionData = getAppState();
        final String appIdPath = "/" + sessionData.getAppId();
        final String baseUserAgent = XWalkPreferences.getStringValue("user-agent");
        // Adds " appid/<id>" to the current engine user agent once. For id "42": "... appid/42".
        final String modifiedUserAgent = baseUserAgent.contains(" appid/") ? baseUserAgent : baseUserAgent + " appid" + appIdPath;
        userAgent = buildUserAgent(modifiedUserAgent, secureWebView.getContext());
        // Writes the result back as the global engine preference; later views keep its suffix.
        XWalkPreferences.setValue("user-agent", userAgent);
        // This value is only the language filter's argument, and only the first filter created
        // uses it.
        acceptLanguage = ApplicationManager.getInstance().getLocale();
    }


    /***
     * Create a request handler instance
     *
     * @return A customized intercept resource client instance
     */
    public InterceptResourceClient createRequestHandler() {
        final ConnectionFactory connectionFactory = ApplicationManager.getInstance().createConnectionFactory();
        final StreamPipe streamPipe = SharedStreamPipeHolder.getInstance();
        final RefererExtractor refererExtractor = new RefererExtractor();
        final DeferredResponseFactory responseFactory = new DeferredResponseFactory();
        // This resolver is per tab, unlike the shared HTTP and extension resolvers.
        final ViewJsonResolverProvider viewJsonResolverProvider = new ViewJsonResolverProvider(host.getViewId(), (host.isSkipHistory()), responseFactory);
        final HttpResourceResolver httpResourceResolver =
            SharedHttpResourceResolverHolder.getInstance(resourceSource, connectionFactory, streamPipe, responseFactory);
        final Collection<ResourceResolver> resourceResolvers = new ArrayList<>(6);

        // Resolvers are added in this order and handed to the dispatcher in this order.
        resourceResolvers.add(httpResourceResolver);
        resourceResolvers.add(SharedExtensionResourceResolverHolder.getInstance(emulation, responseFactory, refererExtractor));
        resourceResolvers.add(viewJsonResolverProvider.create());

        final Collection<Object> interceptors = new ArrayList<>(3);

        interceptors.add(SharedInterceptorConfigHolder.getInstance(emulation));

        final ObjectCollectionProvider headerProvider = new ObjectCollectionProvider(interceptors);
        // Uses a new header collection each time, but only the first one ever reaches the shared
        // filter.
        final CorsFilter corsFilter =
            SharedCorsFilterHolder.getInstance(headerProvider.create(), getAppState().getPriorityLimit(), refererExtractor);
        final List<RequestFilter> interceptHandlers = new ArrayList<>(4);

        // Filters are listed in a fixed order ending with the resource dispatcher.
        interceptHandlers.add(SharedUserAgentFilterHolder.getInstance(userAgent));
        interceptHandlers.add(SharedLanguageFilterHolder.getInstance(acceptLanguage));
        interceptHandlers.add(corsFilter);
        interceptHandlers.add(SharedCspFilterHolder.getInstance());
        interceptHandlers.add(ResourceDispatcherFactory.create(resourceResolvers));

        final RequestChainProvider requestChainProvider = new RequestChainProvider(interceptHandlers, responseFactory);
        final ResponseProvider xWalkResponseProvider = new ResponseProvider(host);
        final BridgeResponseFactory bridgeResponseFactory = new BridgeResponseFactory(host);

        return new InterceptResourceClient(host, requestChainProvider, xWalkResponseProvider, bridgeResponseFactory);
    }


    /**
     * Created lazily, so it is built in the constructor on first use.
     */
    public SessionState getAppState() {
        if (appState == null) {
            appState = new SessionState();
        }
        return appState;
    }

    /**
     * Return a user-agent string
     *
     * @param baseString The base string
     * @param context The app context
     *
     * @return A revised string
     */
    protected String buildUserAgent(final String baseString, final Context context) {
        // On tablets the "Mobile" token is removed, so pages don't serve the phone layout. No
        // space is trimmed, so a double space can remain.
        if (baseString.contains("Mobile") && context.getResources().getBoolean(R.bool.isTablet)) {
            return baseString.replace("Mobile", "");
        } else {
            return baseString;
        }
    }
}
