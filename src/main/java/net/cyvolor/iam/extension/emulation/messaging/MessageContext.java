package net.cyvolor.iam.extension.emulation.messaging;

/**
 * Describes a context in which a message could be generated or consumed.
 */
public enum MessageContext {
  /**
   * The router compares a message's sender to these values to decide which handlers get it.
   */
  FOREGROUND_BRIDGE,
  BACKGROUND_BRIDGE,
  EXTENSION_SERVICE,
  TRUSTED_DOMAIN_BRIDGE,
  TRUSTED_DOMAIN_SERVICE;
}
