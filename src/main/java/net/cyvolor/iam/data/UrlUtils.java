/*
 * Helpers for turning user input into loadable URLs and for reading MIME type strings.
 * normalizeUrl lowercases a recognised scheme, completes bare web addresses, or falls back to a
 * search URL or null; the other methods strip prefixes, parameters or queries.
 */
package net.cyvolor.iam.data;

import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.URLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtils
{
  final static Pattern URL_SCHEME_PATTERN = Pattern.compile("(?i)((?:http|https|file):\\/\\/|(?:inline|data|about|javascript):|(?:.*:.*@))(.*)");
  private static final Pattern HTTP_PREFIX_PATTERN = Pattern.compile("^http://(.*?)/?$");

  public static String stripHttpPrefix(final String pUrl)
  {
    if (pUrl == null)
    {
      return null;
    }
    final Matcher wMatcher = HTTP_PREFIX_PATTERN.matcher(pUrl);
    if (wMatcher.matches())
    {
      return wMatcher.group(1);
    }
    return pUrl;
  }

  public static String normalizeUrlWithSearch(final String pUrl)
  {
    return normalizeUrl(pUrl, true);
  }

  public static String normalizeUrl(final String pUrl, final boolean pAlwaysSearch)
  {
    String wProcessed = TextUtils.isEmpty(pUrl) ? "" : pUrl.trim();
    final boolean wHasSpace = wProcessed.indexOf(' ') != -1;
    final Matcher wMatcher = URL_SCHEME_PATTERN.matcher(wProcessed);
    // Any text with a colon before an "@" also counts as having a scheme here.
    if (wMatcher.matches())
    {
      String wScheme = wMatcher.group(1);
      final String wLcScheme = wScheme.toLowerCase();
      if (!wLcScheme.equals(wScheme))
      {
        wProcessed = wLcScheme + wMatcher.group(2);
      }
      if (wHasSpace && Patterns.WEB_URL.matcher(wProcessed).matches())
      {
        wProcessed = wProcessed.replace(" ", "%20");
      }
    }
    else if (!wHasSpace && Patterns.WEB_URL.matcher(wProcessed).matches())
    {
      // Input with no scheme that looks like a web address, such as "example.com", gets a scheme
      // added by guessUrl.
      wProcessed = URLUtil.guessUrl(wProcessed);
    }
    else if (pAlwaysSearch)
    {
      wProcessed = URLUtil.composeSearchUrl(wProcessed, "http://www.google.com/m?q=%s", "%s");
    }
    else
    {
      // if conditions for the search engine path did not pass, bail
      wProcessed = null;
    }
    return wProcessed;
  }

  public static String stripParameters(final String pMimeTypeWithCharset)
  {
    // Example: "text/html; charset=UTF-8" gives "text/html".
    return pMimeTypeWithCharset.contains(";") ? pMimeTypeWithCharset.substring(0, pMimeTypeWithCharset.indexOf(";")).trim() : pMimeTypeWithCharset.trim();
  }

  public static String getCharset(String pMimeTypeWithCharset)
  {
    String wCharset = null;
    if (pMimeTypeWithCharset.contains(";"))
    {
      final String wParameters = pMimeTypeWithCharset.substring(pMimeTypeWithCharset.indexOf(";") + 1).toLowerCase().trim();
      // Only the first parameter is checked: "text/html; charset=UTF-8" gives "utf-8" in
      // lowercase, while a charset placed after another parameter yields null.
      if (wParameters.startsWith("charset"))
      {
        wCharset = wParameters.substring(wParameters.indexOf("=") + 1).trim();
      }
    }
    return wCharset;
  }
  public static String guessMimeTypeFromName(String pName)
  {
    if (pName.contains("?"))
    {
      pName = pName.substring(0, pName.indexOf("?"));
    }
    // Any query is cut first, so "app.js?v=2" is typed as "app.js"; ".js" gets a fallback when the
    // platform table has no entry.
    String wType = URLConnection.guessContentTypeFromName(pName);
    if (wType == null && pName.endsWith(".js"))
    {
      wType = "application/javascript";
    }
    return wType;
  }

  public static String guessMimeTypeFromStream(final InputStream pStream)
  {
    String wType = "application/octet-stream";
    try
    {
      if (pStream != null)
      {
        // guessContentTypeFromStream can return null when it recognises nothing; the octet-stream
        // default remains only for a null stream or an IOException.
        wType = URLConnection.guessContentTypeFromStream(pStream);
      }
    }
    catch (IOException e)
    {
    }
    return wType;
  }
}
