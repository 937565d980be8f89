package net.cyvolor.iam.extension.emulation.bridge;

import org.json.JSONException;

/**
 * Handler for messages received on an extension port.
 *
 */
public interface BridgeMessageHandler {
    /**
     * Handles a message received from an extension port. This method processes the message and
     * replies to it.
     *
     * @param extensionPort identifier for the extension port.
     * @param message that was received on the port.
     * @param syncMsg true for a synchronous message, whose response is only returned and not
     *            posted back to the port.
     * @return the response to the message.
     * @throws JSONException if {@code message} is not valid JSON.
     */
    String handleMessage(int extensionPort, String message, boolean syncMsg)
        throws JSONException;
}
