/*
 * Builds ExtensionInfo objects for CrxFiles, handing each one the MessageLoader given at
 * construction.
 */
package net.cyvolor.iam.crx;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

public class ExtensionInfoFactory
{
  private final MessageLoader messageLoader;

  public ExtensionInfoFactory(final MessageLoader pMessageLoader)
  {
    this.messageLoader = pMessageLoader;
  }

  public ExtensionInfo create(final CrxFile pCrxFile) throws UnsupportedEncodingException, JSONException
  {
    return new ExtensionInfo(pCrxFile, messageLoader);
  }
}
