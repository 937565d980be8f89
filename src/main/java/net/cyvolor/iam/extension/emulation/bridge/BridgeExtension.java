/*
 * A Crosswalk extension that receives messages from its JavaScript side and passes them to a
 * handler set after construction. Asynchronous messages that arrive before setHandler are queued
 * and then replayed in arrival order once a handler is set. A synchronous message that arrives
 * before then gets an empty reply. A JSONException from the handler is logged and the message is
 * dropped.
 */
package net.cyvolor.iam.extension.emulation.bridge;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;
import org.xwalk.core.XWalkExtension;

/**
 * Base class for the extensions that create a bridge between Java and Javascript.
 *
 * @param <T> The class that will handle messages sent from this extension.
 */
public abstract class BridgeExtension<T extends BridgeMessageHandler> extends XWalkExtension {
    private static final String TAG = BridgeExtension.class.getName();

    /**
     * This field is read without the lock in onMessage. A null seen there sends the message to
     * queueMessage, which checks again under the lock. A message that races setHandler is
     * therefore either queued before the flush or handled directly.
     */
    private T handler;
    private final Collection<PendingMessage> pendingMessages =
        new ArrayList<BridgeExtension<T>.PendingMessage>();

    public BridgeExtension(String name, String javaScriptApi) {
        super(name, javaScriptApi);
    }

    @Override
    public void onMessage(int port, String message) {
        try {
            if (handler == null) {
                queueMessage(port, message);
            } else {
                // With syncMsg false, the handler posts its reply back to the port itself.
                handler.handleMessage(port, message, false);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error in extension bridge.", e);
        }
    }

    @Override
    public String onSyncMessage(int port, String message) {
        // The reply is the empty string when no handler is set or when handling throws
        // JSONException.
        String reply = "";
        try {
            if (handler != null) {
                reply = handler.handleMessage(port, message, true);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error in extension bridge.", e);
        }
        return reply;
    }

    /**
     * Set the handler that will receive messages from this extension.
     *
     * @param handler component that will handle messages sent from this extension.
     */
    public void setHandler(T handler) {
        // Holding the lock across both the assignment and the flush stops queueMessage from adding
        // a message while the flush is running.
        synchronized (pendingMessages) {
            this.handler = handler;
            flushPending();
        }
    }

    private void queueMessage(int port, String message) throws JSONException {
        synchronized (pendingMessages) {
            if (handler == null) {
                pendingMessages.add(new PendingMessage(port, message));
            } else {
                handler.handleMessage(port, message, false);
            }
        }
    }

    private void flushPending() {
        // Replayed messages stay in the list, so a later setHandler call replays them again to the
        // new handler.
        for (PendingMessage message : pendingMessages) {
            try {
                handler.handleMessage(message.getPort(), message.getBody(), false);
            } catch (JSONException e) {
                Log.e(TAG, "Error in extension bridge.", e);
            }
        }
    }

    /**
     * Holds the port and raw text of a message that arrived before a handler was set.
     */
    private class PendingMessage {
        private final int port;
        private final String body;

        public PendingMessage(int port, String body) {
            this.port = port;
            this.body = body;
        }

        public int getPort() {
            return port;
        }

        public String getBody() {
            return body;
        }
    }
}
