package net.cyvolor.iam.extension.emulation.runtime;

import net.cyvolor.iam.extension.emulation.messaging.messages.trusteddomain.ExtensionInstalledMessage;

/**
 * Encapsulates a request to load an extension.  This
 * is designed to encapsulate information needed when installing an
 * extension but not needed when the extension is otherwise loaded.
 */
public class LoadExtensionRequest {

  /**
   * Set by each constructor: UPDATE with no details, INSTALL only when details are given.
   */
  private LoadType loadType;
  private ExtensionInstalledMessage responseDetails = null;

  /**
   * Constructor to be used when we do not need to worry about the extension
   * being installed.
   */
  public LoadExtensionRequest() {
    loadType = LoadType.UPDATE;
  }

  /**
   * Constructor to be used when the extension is being installed.
   *
   * @param responseDetails data about the installed extension
   */
  public LoadExtensionRequest(final ExtensionInstalledMessage responseDetails) {
    // An INSTALL request must carry the installing message, so null is rejected here instead of
    // leaving a request that cannot answer its client.
    if (responseDetails == null) {
      throw new RuntimeException("Cannot construct a LoadExtensionRequest object with a null"
          + " responseDetails parameter.  If we are installing, we need to know where the"
          + " instruction came from on the JS client side");
    }
    this.responseDetails = responseDetails;
    loadType = LoadType.INSTALL;
  }

  /**
   * Returns the <i>load type</i> for the request.
   *
   * @return the load type of the request
   */
  public LoadType getLoadType() {
    return loadType;
  }

  /**
   * Returns information about the extension.
   *
   * @return information about the extension
   */
  public ExtensionInstalledMessage getResponseDetails() {
    // Null whenever the load type is UPDATE.
    return responseDetails;
  }
}
