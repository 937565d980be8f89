package net.cyvolor.iam.extension.emulation.runtime;

import net.cyvolor.iam.extension.emulation.messaging.messages.details.StorageArea;
import net.cyvolor.iam.state.SessionState;

/**
 * JavaScript bridge for chrome.storage.local API calls.
 */
public class LocalStorageBridge extends ExtensionStorage {

  /**
   * Constructs a new instance of a chrome.storage.local API bridge.
   *
   * @param sessionState the session state for the current session
   */
  public LocalStorageBridge(final SessionState sessionState) {
    // Binds this bridge to the LOCAL storage area; everything else comes from ExtensionStorage.
    super(sessionState, StorageArea.LOCAL);
  }
}
