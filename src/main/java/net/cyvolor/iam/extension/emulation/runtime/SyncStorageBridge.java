package net.cyvolor.iam.extension.emulation.runtime;

import net.cyvolor.iam.extension.emulation.messaging.messages.details.StorageArea;
import net.cyvolor.iam.state.SessionState;

/**
 * JavaScript bridge for chrome.storage.sync API calls.
 */
public class SyncStorageBridge extends ExtensionStorage {

  /**
   * Constructs a new instance of a chrome.storage.sync API bridge.
   *
   * @param sessionState the session state for the current session
   */
  public SyncStorageBridge(final SessionState sessionState) {
    // Binds this bridge to the SYNC storage area; everything else comes from ExtensionStorage.
    super(sessionState, StorageArea.SYNC);
  }
}
