/*
 * Acts both as the handler for messages posted by background pages and as the MessageHandler that
 * the MessageRouter calls to deliver messages to them. The constructor registers the routes table
 * and then installs itself on the extension, which replays any messages queued before that.
 * Incoming text goes through BridgeHandler.handleMessage. Outgoing messages arrive in handle,
 * which looks up ports that onResponse recorded when a REGISTER_EXTENSION request was answered
 * with EXTENSION_INFO. portsByExtension is the state that both directions share.
 */
package net.cyvolor.iam.extension.emulation.bridge;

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

/**
 * Handler for the messages that come from the background bridge.
 *
 */
public class BackgroundRouter extends BridgeHandler implements MessageHandler {
    /**
     * Each entry pairs a message type with a list of contexts and is passed to the router's
     * register call. ForegroundRouter's table lists BACKGROUND_BRIDGE where this one lists
     * FOREGROUND_BRIDGE.
     */
    private static final Collection<HandlerRegistration> routes = new ArrayList<HandlerRegistration>() {
        {
            add(new HandlerRegistration(MessageType.ACCEPTED_LANGUAGES, new ArrayList<MessageContext>() {
                {
                    add(MessageContext.EXTENSION_SERVICE);
                }
            }));
            add(new HandlerRegistration(MessageType.CONNECT, new ArrayList<MessageContext>() {
                {
                    add(MessageContext.FOREGROUND_BRIDGE);
                }
            }));
            add(new HandlerRegistration(MessageType.CONNECT_EXTERNAL, new ArrayList<MessageContext>() {
                {
                    add(MessageContext.FOREGROUND_BRIDGE);
                }
            }));
            add(new HandlerRegistration(MessageType.DISCONNECT, new ArrayList<MessageContext>() {
                {
                    add(MessageContext.FOREGROUND_BRIDGE);
                }
            }));
            add(new HandlerRegistration(MessageType.MESSAGE, new ArrayList<MessageContext>() {
                {
                    add(MessageContext.FOREGROUND_BRIDGE);
                }
            }));
            add(new HandlerRegistration(MessageType.REQUEST, new ArrayList<MessageContext>() {
                {
                    add(MessageContext.FOREGROUND_BRIDGE);
                }
            }));
            add(new HandlerRegistration(MessageType.RESPONSE, new ArrayList<MessageContext>() {
                {
                    add(MessageContext.FOREGROUND_BRIDGE);
                }
            }));
            // ERROR is the only type here with two contexts.
            add(new HandlerRegistration(MessageType.ERROR, new ArrayList<MessageContext>() {
                {
                    add(MessageContext.EXTENSION_SERVICE);
                    add(MessageContext.FOREGROUND_BRIDGE);
                }
            }));
            add(new HandlerRegistration(MessageType.STORAGE_CHANGED, new ArrayList<MessageContext>() {
                {
                    add(MessageContext.EXTENSION_SERVICE);
                }
            }));
            // The three WEB_NAVIGATION types appear in this table but not in ForegroundRouter's.
            add(new HandlerRegistration(MessageType.WEB_NAVIGATION_ON_DOM_CONTENT_LOADED,
                new ArrayList<MessageContext>() {
                    {
                        add(MessageContext.FOREGROUND_BRIDGE);
                    }
                }));
            add(new HandlerRegistration(MessageType.WEB_NAVIGATION_ON_COMPLETED,
                new ArrayList<MessageContext>() {
                    {
                        add(MessageContext.FOREGROUND_BRIDGE);
                    }
                }));
            add(new HandlerRegistration(MessageType.WEB_NAVIGATION_ON_COMMITTED,
                new ArrayList<MessageContext>() {
                    {
                        add(MessageContext.FOREGROUND_BRIDGE);
                    }
                }));
        }
    };

    /**
     * Maps an extension id to the port of the background page that registered it.
     */
    private final ConcurrentHashMap<String, Collection<Integer>> portsByExtension =
        new ConcurrentHashMap<String, Collection<Integer>>();

    /**
     * The base class keeps its extension private, so this typed reference is what handle uses to
     * post and broadcast.
     */
    private final BackgroundBridgeExtension backgroundExtension;

    public BackgroundRouter(MessageRouter router, MessageFactory factory,
        BackgroundBridgeExtension extension) {
        super(router, factory, extension);
        this.backgroundExtension = extension;
        // Registration happens before setHandler, so the router already knows this handler when
        // queued messages are replayed.
        router.register(this, routes);
        // Installing the handler replays, in arrival order, any messages the page posted before
        // this point.
        extension.setHandler(this);
    }

    @Override
    public ExtensionMessage handle(ExtensionMessage message) {
        // The literal "ANY_EXTENSION_ID" means broadcast. Any other id must already be registered
        // through onResponse, otherwise the sender is answered that no one receives the message.
        if (!"ANY_EXTENSION_ID".equals(message.getToExtensionId())) {
            // A null target id does not equal the broadcast literal, and ConcurrentHashMap.get
            // rejects a null key with a NullPointerException.
            Collection<Integer> ports = portsByExtension.get(message.getToExtensionId());
            if (ports == null) {
                throw new IllegalStateException(NO_RECEIVER);
            }
            // Each port gets the same JSON text. onResponse stores one port per id, so this loop
            // posts once.
            for (int port : ports) {
                backgroundExtension.postMessage(port, message.toJson().toString());
            }
        } else {
            // Broadcast to all the background instances.
            backgroundExtension.broadcastMessage(message.toJson().toString());
        }
        // Delivery is one-way, and no reply message is produced here.
        return null;
    }

    /**
     * A port is recorded only when a REGISTER_EXTENSION request is answered with EXTENSION_INFO.
     * Only background pages register, so a new port takes the place of the extension's earlier one.
     */
    @Override
    protected void onResponse(int port, ExtensionMessage request, ExtensionMessage response) {
        // Remember the port of a newly registered extension.
        if (MessageType.REGISTER_EXTENSION == request.getType()
            && MessageType.EXTENSION_INFO == response.getType()) {
            // The list holds one port. Example: extension "a" registers on port 3 and then on port
            // 7, so put replaces [3] with [7] and port 3 no longer receives messages addressed to
            // "a".
            Collection<Integer> newList = new ArrayList<Integer>(2);
            newList.add(port);
            // The key is the id that the EXTENSION_INFO reply is addressed to, taken from the
            // response and not from the request.
            portsByExtension.put(response.getToExtensionId(), newList);
        }
    }

    @Override
    protected MessageContext getBridgeType() {
        // This value is given to MessageFactory both when parsing this bridge's messages and when
        // building its error replies.
        return MessageContext.BACKGROUND_BRIDGE;
    }
}
