/*
 * Pairs a CrxFile with the message table its MessageLoader returns, and replaces "__MSG_key__"
 * placeholders in the manifest and in text files with the matching message text. Each localized
 * result is computed on first request and kept, so later calls return the cached string.
 */
package net.cyvolor.iam.crx;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtensionInfo
{
  private static final Pattern MESSAGE_PATTERN = Pattern.compile("__MSG_(.+?)__");
  private final CrxFile crx;

  private Map<String, String> localizedFiles = new HashMap<String, String>();
  private final JSONObject messages;
  private String name;
  private String localizedManifest;

  public ExtensionInfo(final CrxFile crx, final MessageLoader pMessageLoader) throws UnsupportedEncodingException, JSONException
  {
    this.crx = crx;
    this.messages = pMessageLoader.load(crx);
  }

  public String getExtensionId()
  {
    return crx.getId();
  }

  public String getLocalizedManifest() throws JSONException
  {
    if (localizedManifest == null)
    {
      localizedManifest = localize(crx.getManifest());
    }
    return localizedManifest;
  }

  public String getMessagesString()
  {
    return messages.toString();
  }

  public byte[] getFile(final String pName)
  {
    return crx.getEntry(pName);
  }

  public String getLocalizedFile(final String pName) throws UnsupportedEncodingException, JSONException
  {
    // The cache is keyed by entry name, so each file is decoded as UTF-8 and localized only once.
    String wText = localizedFiles.get(pName);
    if (wText == null)
    {
      wText = new String(crx.getEntry(pName), "UTF-8");
      wText = localize(wText);
      localizedFiles.put(pName, wText);
    }
    return wText;
  }

  public String getName() throws JSONException
  {
    if (name == null)
    {
      // Called for its side effect of filling localizedManifest, which the next line reads.
      getLocalizedManifest();
      name = new JSONObject(localizedManifest).getString("name");
    }
    return name;
  }

  private String localize(final String pInput) throws JSONException
  {
    final StringBuffer wOutput = new StringBuffer();
    final Matcher wMatcher = MESSAGE_PATTERN.matcher(pInput);
    while (wMatcher.find())
    {
      // Example: "__MSG_appName__" becomes the "message" of the "appName" entry, and a key with no
      // entry makes getJSONObject throw. quoteReplacement keeps "$" and "\" in messages literal,
      // and the lazy "+?" keeps two placeholders on one line apart.
      wMatcher.appendReplacement(wOutput, Matcher.quoteReplacement(messages.getJSONObject(wMatcher.group(1)).getString("message")));
    }
    wMatcher.appendTail(wOutput);
    return wOutput.toString();
  }

  public CrxFile getCrx()
  {
    return crx;
  }
}
