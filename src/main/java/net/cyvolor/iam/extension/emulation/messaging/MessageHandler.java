package net.cyvolor.iam.extension.emulation.messaging;

import net.cyvolor.iam.extension.emulation.messages.ExtensionMessage;

/**
 * Handler for messages that are delegated from a client's bridge.
 */
public interface MessageHandler {

  /**
   * Method to handle an extension message.  How the response message,
   * if any is generated is entirely up to the implementing client.
   *
   * @param message the message to be handled
   * @return a response message when applicable
   */
  ExtensionMessage handle(ExtensionMessage message) throws Exception;
}
