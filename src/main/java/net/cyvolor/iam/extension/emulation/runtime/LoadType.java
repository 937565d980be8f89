package net.cyvolor.iam.extension.emulation.runtime;

/**
 * Load type for extensions.  Installing an extension is handled differently
 * than loading it again.
 */
public enum LoadType {
  /**
   * The extension is being installed.
   */
  INSTALL,

  /**
   * The extension is being loaded without being installed.
   */
  UPDATE;
}
