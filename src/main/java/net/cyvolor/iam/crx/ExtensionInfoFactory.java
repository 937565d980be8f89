package net.cyvolor.iam.crx;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

public class ExtensionInfoFactory
{
  private final MessageLoader parser;

  public ExtensionInfoFactory(final MessageLoader pParser)
  {
    this.parser = pParser;
  }

  public ExtensionInfo create(final CrxFile pCrxFile) throws UnsupportedEncodingException, JSONException
  {
    return new ExtensionInfo(pCrxFile, parser);
  }
}
