/*
 * Connects trusted-domain pages with TrustedDomainManager. Details and set-domains requests are
 * answered at once with whatever the manager returns. Install requests are started and answered
 * later: onRequest records the requesting port under the connection id before dispatch. When
 * TRUSTED_DOMAIN_EXTENSION_INSTALLED arrives with that id, handle posts it to that port and drops
 * the entry. pendingInstalls is the state that links the two steps.
 */
package net.cyvolor.iam.extension.emulation.bridge;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import net.cyvolor.iam.extension.emulation.messaging.HandlerRegistration;
import net.cyvolor.iam.extension.emulation.messaging.MessageContext;
import net.cyvolor.iam.extension.emulation.messaging.MessageHandler;
import net.cyvolor.iam.extension.emulation.messaging.MessageRouter;
import net.cyvolor.iam.extension.emulation.messages.ExtensionMessage;
import net.cyvolor.iam.extension.emulation.messages.MessageFactory;
import net.cyvolor.iam.extension.emulation.messages.MessageType;
import net.cyvolor.iam.extension.emulation.messaging.messages.trusteddomain.ExtensionInstalledMessage;
import net.cyvolor.iam.extension.emulation.messaging.messages.trusteddomain.InstallExtensionRequest;
import net.cyvolor.iam.extension.emulation.messaging.messages.trusteddomain.SetTrustedDomainsRequest;
import net.cyvolor.iam.extension.emulation.messaging.messages.trusteddomain.TrustedDomainDetailsRequest;
import net.cyvolor.iam.extension.emulation.trusteddomain.TrustedDomainManager;

import org.json.JSONException;

/**
 * Routes messages between the {@link TrustedDomainBridgeExtension} and the
 * {@link TrustedDomainManager}.
 *
 * @see MessageRouter
 */
public class TrustedDomainRouter extends BridgeHandler implements MessageHandler {
    /**
     * Each entry pairs a message type with contexts for the router's register call; the first
     * three use the bridge context and the last three use service contexts.
     */
    private static final Collection<HandlerRegistration> routes = new ArrayList<HandlerRegistration>() {
        {
            // TRUSTED_DOMAIN_* messages for the TrustedDomainManager Java component. These are
            // sent from trusted domains.
            add(new HandlerRegistration(MessageType.TRUSTED_DOMAIN_GET_TRUSTED_DOMAIN_DETAILS,
                new ArrayList<MessageContext>() {
                    {
                        add(MessageContext.TRUSTED_DOMAIN_BRIDGE);
                    }
                }));
            add(new HandlerRegistration(MessageType.TRUSTED_DOMAIN_SET_TRUSTED_DOMAINS,
                new ArrayList<MessageContext>() {
                    {
                        add(MessageContext.TRUSTED_DOMAIN_BRIDGE);
                    }
                }));
            add(new HandlerRegistration(MessageType.TRUSTED_DOMAIN_INSTALL_EXTENSION,
                new ArrayList<MessageContext>() {
                    {
                        add(MessageContext.TRUSTED_DOMAIN_BRIDGE);
                    }
                }));

            // TRUSTED_DOMAIN_* messages from TrustedDomainManager Java component.
            add(new HandlerRegistration(MessageType.TRUSTED_DOMAIN_TRUSTED_DOMAIN_DETAILS,
                new ArrayList<MessageContext>() {
                    {
                        add(MessageContext.TRUSTED_DOMAIN_SERVICE);
                    }
                }));
            add(new HandlerRegistration(MessageType.TRUSTED_DOMAIN_TRUSTED_DOMAINS_SET,
                new ArrayList<MessageContext>() {
                    {
                        add(MessageContext.TRUSTED_DOMAIN_SERVICE);
                    }
                }));
            // This is the only entry with two contexts.
            add(new HandlerRegistration(MessageType.TRUSTED_DOMAIN_EXTENSION_INSTALLED,
                new ArrayList<MessageContext>() {
                    {
                        add(MessageContext.EXTENSION_SERVICE);
                        add(MessageContext.TRUSTED_DOMAIN_SERVICE);
                    }
                }));
        }
    };

    /**
     * Ports waiting for an extension install to complete, by the connection id of the request.
     */
    private final ConcurrentHashMap<String, Integer> pendingInstalls =
        new ConcurrentHashMap<String, Integer>();
    /**
     * Handles the details, set-domains and install requests that handle passes on.
     */
    private final TrustedDomainManager trustedDomainService;
    /**
     * Assigned only in the constructor; handle uses it to post install results.
     */
    private TrustedDomainBridgeExtension bridge;

    public TrustedDomainRouter(TrustedDomainManager trustedDomainService, MessageRouter router,
        MessageFactory factory, TrustedDomainBridgeExtension bridge) {
        super(router, factory, bridge);
        router.register(this, routes);

        this.trustedDomainService = trustedDomainService;
        this.bridge = bridge;
        // setHandler comes last, after both fields are assigned, so replayed queued messages see
        // them set.
        this.bridge.setHandler(this);
    }

    @Override
    public ExtensionMessage handle(ExtensionMessage message) throws UnsupportedEncodingException, JSONException {
        ExtensionMessage response = null;

        // Each cast relies on MessageFactory building the matching request class for that type.
        switch (message.getType()) {
            case TRUSTED_DOMAIN_GET_TRUSTED_DOMAIN_DETAILS:
                TrustedDomainDetailsRequest getDetailsRequest =
                (TrustedDomainDetailsRequest) message;
                // The manager's result is returned as is; BridgeHandler serializes it and posts it
                // to the requesting port.
                response =
                trustedDomainService.getTrustedDomainDetails(getDetailsRequest.getHostName());
                break;
            case TRUSTED_DOMAIN_SET_TRUSTED_DOMAINS:
                SetTrustedDomainsRequest setDomainsRequest = (SetTrustedDomainsRequest) message;
                response = trustedDomainService.setTrustedDomains(setDomainsRequest);
                break;
            case TRUSTED_DOMAIN_EXTENSION_INSTALLED:
                ExtensionInstalledMessage installedMessage =
                (ExtensionInstalledMessage) message;
                String connectionId = installedMessage.getConnectionId();
                // A connection id with no recorded port, such as one already forwarded, gives
                // null, and the result is dropped without any reply.
                Integer port = pendingInstalls.get(connectionId);
                // Forward the result to the port that asked for the install.
                if (port != null) {
                    bridge.postMessage(port, installedMessage.toJson().toString());
                    // Removing the entry means a second result for the same connection id finds no
                    // port and is dropped.
                    pendingInstalls.remove(connectionId);
                }
                break;
            case TRUSTED_DOMAIN_INSTALL_EXTENSION:
                InstallExtensionRequest installRequest = (InstallExtensionRequest) message;
                // No response is set here, so nothing is posted at once; the answer comes later as
                // TRUSTED_DOMAIN_EXTENSION_INSTALLED.
                trustedDomainService.installExtension(installRequest.getExtensionId(),
                    installRequest.getFromExtensionId(), installRequest.getConnectionId());
                break;
            // TRUSTED_DOMAIN_TRUSTED_DOMAIN_DETAILS and TRUSTED_DOMAIN_TRUSTED_DOMAINS_SET end
            // here, so handle returns null for them.
            default:
                break;
        }

        return response;
    }

    @Override
    protected void onRequest(int port, ExtensionMessage message) {
        // If an extension is being installed, then keep track of the port in the event that
        // the installation is async.
        if (message.getType() == MessageType.TRUSTED_DOMAIN_INSTALL_EXTENSION) {
            // A second install on the same connection id replaces the earlier port. A null
            // connection id makes ConcurrentHashMap.put throw, and BridgeHandler turns that into
            // an ERROR reply.
            pendingInstalls.put(message.getConnectionId(), port);
        }
    }

    @Override
    protected MessageContext getBridgeType() {
        // This value is given to MessageFactory when parsing and when building error replies for
        // this bridge.
        return MessageContext.TRUSTED_DOMAIN_BRIDGE;
    }
}
