/*
 * Relays messages between the MessageRouter and the foreground page frames, keyed by tab and
 * frame. The constructor registers the routes table and installs itself as the extension's
 * handler. onResponse records a frame's port when a REGISTER_FRAME request is answered with
 * FRAME_INFO. handle uses those records to deliver to one frame or to every frame of a tab, or it
 * broadcasts when no tab is given. portsByFrame is the state shared between the receiving and
 * delivering paths.
 */
package net.cyvolor.iam.extension.emulation.bridge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.cyvolor.iam.extension.emulation.messaging.HandlerRegistration;
import net.cyvolor.iam.extension.emulation.messaging.MessageContext;
import net.cyvolor.iam.extension.emulation.messaging.MessageHandler;
import net.cyvolor.iam.extension.emulation.messaging.MessageRouter;
import net.cyvolor.iam.extension.emulation.messages.ExtensionMessage;
import net.cyvolor.iam.extension.emulation.messages.MessageFactory;
import net.cyvolor.iam.extension.emulation.messages.MessageType;

/**
 * Handler for the messages that come from the instances of {@link ForegroundBridgeExtension}.
 *
 */
public class ForegroundRouter extends BridgeHandler implements MessageHandler {
    /**
     * This table mirrors BackgroundRouter's with BACKGROUND_BRIDGE as the context and has no
     * WEB_NAVIGATION entries.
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
                    add(MessageContext.BACKGROUND_BRIDGE);
                }
            }));
            add(new HandlerRegistration(MessageType.CONNECT_EXTERNAL, new ArrayList<MessageContext>() {
                {
                    add(MessageContext.BACKGROUND_BRIDGE);
                }
            }));
            add(new HandlerRegistration(MessageType.DISCONNECT, new ArrayList<MessageContext>() {
                {
                    add(MessageContext.BACKGROUND_BRIDGE);
                }
            }));
            add(new HandlerRegistration(MessageType.MESSAGE, new ArrayList<MessageContext>() {
                {
                    add(MessageContext.BACKGROUND_BRIDGE);
                }
            }));
            add(new HandlerRegistration(MessageType.REQUEST, new ArrayList<MessageContext>() {
                {
                    add(MessageContext.BACKGROUND_BRIDGE);
                }
            }));
            add(new HandlerRegistration(MessageType.RESPONSE, new ArrayList<MessageContext>() {
                {
                    add(MessageContext.BACKGROUND_BRIDGE);
                }
            }));
            add(new HandlerRegistration(MessageType.ERROR, new ArrayList<MessageContext>() {
                {
                    add(MessageContext.EXTENSION_SERVICE);
                    add(MessageContext.BACKGROUND_BRIDGE);
                }
            }));
            add(new HandlerRegistration(MessageType.STORAGE_CHANGED, new ArrayList<MessageContext>() {
                {
                    add(MessageContext.EXTENSION_SERVICE);
                }
            }));
        }
    };

    /**
     * Maps a tab id to a map from frame id to port. Nothing in this class removes entries.
     */
    private final ConcurrentHashMap<Integer, Map<Integer, Integer>> portsByFrame =
        new ConcurrentHashMap<Integer, Map<Integer, Integer>>();

    /**
     * Typed reference used by handle to post and broadcast, since the base class keeps its
     * extension private.
     */
    private final ForegroundBridgeExtension foregroundExtension;

    public ForegroundRouter(MessageRouter router, MessageFactory factory,
        ForegroundBridgeExtension extension) {
        super(router, factory, extension);
        this.foregroundExtension = extension;
        // Registering before setHandler means the router knows this handler before queued messages
        // are replayed.
        router.register(this, routes);
        extension.setHandler(this);
    }

    @Override
    public ExtensionMessage handle(ExtensionMessage message) {
        // NULL means send to all frames
        if (message.getTabId() != null) {
            // The tab must have registered a frame and, if a frame id is given, that frame too;
            // otherwise the sender is answered that no one receives the message.
            Map<Integer, Integer> portsForTab = portsByFrame.get(message.getTabId());
            // Example: tab 5 holds {0→12, 3→14}. Tab 5 with frame 9, or tab 6, throws here.
            if (portsForTab == null
                || (message.getFrameId() != null && !portsForTab.containsKey(message.getFrameId()))) {
                throw new IllegalStateException(NO_RECEIVER);
            }
            if (message.getFrameId() != null) {
                // With frame id 3 the message goes only to port 14. The key was checked above and
                // nothing removes entries, so unboxing finds a value.
                int port = portsForTab.get(message.getFrameId());
                foregroundExtension.postMessage(port, message.toJson().toString());
            } else {
                // With no frame id, ports 12 and 14 both receive the message. Iterating a
                // ConcurrentHashMap is weakly consistent, so a frame that registers during the
                // loop may or may not be included.
                for (int port : portsForTab.values()) {
                    foregroundExtension.postMessage(port, message.toJson().toString());
                }
            }
        } else {
            // Broadcast to all the foreground instances.
            foregroundExtension.broadcastMessage(message.toJson().toString());
        }
        // Delivery is one-way, and no reply message is produced here.
        return null;
    }

    @Override
    protected void onResponse(int extensionPort, ExtensionMessage request,
        ExtensionMessage response) {
        // Remember the port of a newly registered frame.
        if (MessageType.REGISTER_FRAME == request.getType()
            && MessageType.FRAME_INFO == response.getType()) {
            // putIfAbsent makes every caller share one map per tab. The inner map is concurrent
            // too, as frames register while messages are delivered to the tab.
            Map<Integer, Integer> newPortsForTab = new ConcurrentHashMap<Integer, Integer>(2);
            // Protect against resource creation contention.
            Map<Integer, Integer> existingPortsForTab =
                portsByFrame.putIfAbsent(response.getTabId(), newPortsForTab);
            // Whichever map putIfAbsent kept is the one written to; a losing thread's new map is
            // discarded.
            Map<Integer, Integer> finalPortsForTab =
                existingPortsForTab == null ? newPortsForTab : existingPortsForTab;
            // A frame that registers again replaces its earlier port in the tab's map.
            finalPortsForTab.put(response.getFrameId(), extensionPort);
        }
    }

    @Override
    protected MessageContext getBridgeType() {
        // This value is given to MessageFactory when parsing and when building error replies for
        // this bridge.
        return MessageContext.FOREGROUND_BRIDGE;
    }
}
