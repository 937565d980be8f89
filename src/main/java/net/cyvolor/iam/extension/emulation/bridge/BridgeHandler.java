/*
 * Turns raw JSON from a bridge port into an ExtensionMessage, dispatches it through the
 * MessageRouter and returns the serialized response; for asynchronous messages it also posts the
 * response back to the same port. Unknown names and exceptions from dispatch become ERROR messages
 * named after the failing type with "Error" appended. Subclasses supply getBridgeType, which tags
 * parsed and error messages. They may also override onRequest, which runs before dispatch, and
 * onResponse, which runs after a non-null response and before it is posted, to track ports.
 */
package net.cyvolor.iam.extension.emulation.bridge;

import net.cyvolor.iam.extension.emulation.messaging.MessageContext;
import net.cyvolor.iam.extension.emulation.messaging.MessageRouter;
import net.cyvolor.iam.extension.emulation.messages.ErrorMessage;
import net.cyvolor.iam.extension.emulation.messages.ExtensionMessage;
import net.cyvolor.iam.extension.emulation.messages.MessageFactory;
import net.cyvolor.iam.extension.emulation.messages.MessageType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles messages received by a bridge extension. The handler parses, dispatches to the message
 * dispatcher and then replies to the message.
 *
 */
public abstract class BridgeHandler implements BridgeMessageHandler {
    /** The error a relay answers when no registered page receives the message. */
    protected static final String NO_RECEIVER = "Could not establish connection. Receiving end does not exist.";
    private final MessageRouter router;
    private final MessageFactory messageFactory;
    private final BridgeExtension<?> extension;

    public BridgeHandler(MessageRouter router, MessageFactory factory, BridgeExtension<?> extension) {
        this.router = router;
        this.messageFactory = factory;
        this.extension = extension;
    }

    @Override
    public String handleMessage(int extensionPort, String message, boolean syncMsg)
        throws JSONException {
        ExtensionMessage response;
        // Parse. BridgeExtension already handled exceptions if this fails.
        JSONObject json = new JSONObject(message);
        ExtensionMessage request;
        try {
            // Every RuntimeException from parse takes this path, not only an unknown name. A
            // JSONException from new JSONObject escapes to BridgeExtension, which logs it.
            request = messageFactory.parse(getBridgeType(), json);
        } catch (RuntimeException unknownName) {
            // A name that is no MessageType cannot be built; the sender gets "<name>Error".
            ErrorMessage errorMessage =
                (ErrorMessage) messageFactory.create(getBridgeType(), MessageType.ERROR);
            // getString throws JSONException when "name" is missing, and that propagates out of
            // handleMessage. Example: name "foo" gives the error name "fooError" and the text
            // "Unknown message [foo]".
            errorMessage.setName(json.getString("name") + "Error");
            errorMessage.setErrorMessage("Unknown message [" + json.getString("name") + "]");
            // optString with a null default leaves these ids null when the incoming JSON lacks
            // them.
            errorMessage.setToExtensionId(json.optString("fromExtensionId", null));
            errorMessage.setConnectionId(json.optString("connectionId", null));
            String reply = errorMessage.toJson().toString();
            // A synchronous caller gets the reply only as the return value; an asynchronous one
            // also has it posted to the sending port.
            if (!syncMsg) {
                extension.postMessage(extensionPort, reply);
            }
            return reply;
        }

        // Handle and respond.
        try {
            // onRequest runs before dispatch, so TrustedDomainRouter records the port before an
            // install result can come back.
            onRequest(extensionPort, request);
            response = router.dispatch(request);
        } catch (Exception e) {
            response = messageFactory.create(getBridgeType(), MessageType.ERROR);
            ErrorMessage errorMessage = (ErrorMessage) response;
            errorMessage.setName(request.getType().toString() + "Error");
            // The error text is whatever the exception's getMessage returns, which may be null.
            errorMessage.setErrorMessage(e.getMessage());
            errorMessage.setToExtensionId(request.getFromExtensionId());
            errorMessage.setConnectionId(request.getConnectionId());
        }
        final String reply;
        if (response != null) {
            reply = response.toJson().toString();
            // onResponse sees error responses too, and it runs before the reply is posted.
            onResponse(extensionPort, request, response);
            if (!syncMsg) {
                extension.postMessage(extensionPort, reply);
            }
        } else {
            // A null response posts nothing, and a synchronous caller receives "".
            reply = "";
        }

        return reply;
    }

    protected void onRequest(int extensionPort, ExtensionMessage request) {
        // Optional hook
    }

    protected void onResponse(int extensionPort, ExtensionMessage request, ExtensionMessage response) {
        // Optional hook
    }

    /**
     * Identifies the bridge whose port these messages came from.
     */
    protected abstract MessageContext getBridgeType();
}
