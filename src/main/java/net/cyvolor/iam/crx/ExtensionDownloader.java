/*
 * Talks to the extension store, whose base URL comes from the application state, over connections
 * from the injected factory. downloadExtension fetches a package through the redirecting URL form
 * and parses it into a CrxFile. isUpdateAvailable fetches the update response for an installed
 * package's id, pulls out the version attribute with a regex and compares it part by part with the
 * installed version. Both paths fill the same URL placeholders and go through download, and both
 * report failures by logging and returning null or false instead of throwing.
 */
package net.cyvolor.iam.crx;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cyvolor.iam.data.network.ConnectionFactory;
import net.cyvolor.iam.state.ApplicationManager;

import org.apache.commons.io.IOUtils;

public class ExtensionDownloader
{
  private static final String TAG = ExtensionDownloader.class.getName();
  /**
   * Captures the quoted digits-and-dots value of a version attribute after "<app"; the greedy ".+"
   * picks the last such attribute on that line.
   */
  private static final Pattern VERSION_PATTERN = Pattern.compile("<app.+version[ ]*=[ ]*[\"]([0-9.]*)[\"]");
  /**
   * Takes the last path segment that contains a dot, so "/dl/ext_1.crx" yields "ext_1.crx".
   */
  private static final Pattern FILENAME_PATTERN = Pattern.compile("([^/]*[.][\\S]*$)");
  private final ConnectionFactory connectionFactory;

  private class DownloadResult
  {
    String fileName;
    byte[] content;
    String contentType;

    DownloadResult(final String pFileName, final byte[] pContent, final String pContentType)
    {
      this.fileName = pFileName;
      this.content = pContent;
      this.contentType = pContentType;
    }
  }

  public ExtensionDownloader(final ConnectionFactory pConnectionFactory)
  {
    this.connectionFactory = pConnectionFactory;
  }

  public boolean isUpdateAvailable(CrxFile pCrx)
  {
    boolean wReturn = false;
    String wCurrentVersion = pCrx.getVersion();
    String wLatestVersion = fetchLatestVersion(pCrx.getId());
    if (wLatestVersion == null)
    {
      return false;
    }

    // Parts are compared left to right. Example: "1.2.3" against "1.10" stops at index 1, and 2 <
    // 10 gives true. "1.2" against "1.2.1" shares every part of the shorter one, so the longer
    // latest version gives true, and equal versions give false.
    String[] wCurrentVersionParts = wCurrentVersion.split("\\.");
    String[] wLatestVersionParts = wLatestVersion.split("\\.");

    int wVersionIndex = 0;
    while (wVersionIndex < wCurrentVersionParts.length && wVersionIndex < wLatestVersionParts.length)
    {
      if (wCurrentVersionParts[wVersionIndex].equals(wLatestVersionParts[wVersionIndex]))
      {
        wVersionIndex++;
      }
      else
      {
        // we are at the part of the version where the numbers differ - we stop here
        break;
      }
    }

    // the versions differ at this index; the update is available if the current number is lower
    if ((wVersionIndex < wCurrentVersionParts.length) && (wVersionIndex < wLatestVersionParts.length))
    {
      wReturn = Integer.valueOf(wCurrentVersionParts[wVersionIndex]) < Integer.valueOf(wLatestVersionParts[wVersionIndex]);
    }
    else // one version is a prefix of the other; the update is available if the latest version is longer
    {
      wReturn = wCurrentVersionParts.length < wLatestVersionParts.length;
    }
    return wReturn;
  }

  public CrxFile downloadExtension(final String pExtensionId)
  {
    final String wFormattedUrl = ApplicationManager.getInstance().getAppState().getExtensionStoreUrl() + "?response=redirect&prodversion=$$CHROME_VERSION$$&x=id%3D$$EXTENSION_ID$$%26uc";
    // The placeholders are matched with "[$]" because a bare "$" is an end anchor in a regex.
    final String wUrl = wFormattedUrl.replaceAll("[$][$]CHROME_VERSION[$][$]", getChromeVersion()).replaceAll("[$][$]EXTENSION_ID[$][$]", pExtensionId);
    CrxFile wCrxFile = null;
    try
    {
      final DownloadResult wDownloadResult = download(new URL(wUrl));
      // This is an exact string match, so a content type that carries parameters such as a charset
      // is also rejected.
      if (!wDownloadResult.contentType.equals("application/x-chrome-extension"))
      {
        throw new IOException("Unexpected content type for downloading extension - expected application/x-chrome-extension found [" + wDownloadResult.contentType + "]");
      }
      wCrxFile = new CrxFile(wDownloadResult.content);
    }
    catch (Exception e)
    {
      // Every failure ends here, including a failed signature check inside CrxFile, and the method
      // then returns null.
      Log.e(TAG, "Could not get latest extension.", e);
    }
    return wCrxFile;
  }

  private String fetchLatestVersion(final String pExtensionId)
  {
    final String wFormattedUrl = ApplicationManager.getInstance().getAppState().getExtensionStoreUrl() + "?prodversion=$$CHROME_VERSION$$&x=id%3D$$EXTENSION_ID$$%26uc";
    String wVersion = null;
    try
    {
      // The body is decoded with the platform default charset, and a body with no match leaves the
      // result null.
      final String manifestContent = new String(download(new URL(wFormattedUrl.replaceAll("[$][$]CHROME_VERSION[$][$]", getChromeVersion()).replaceAll("[$][$]EXTENSION_ID[$][$]", pExtensionId))).content);
      final Matcher versionMatcher = VERSION_PATTERN.matcher(manifestContent);
      if (versionMatcher.find())
      {
        wVersion = versionMatcher.group(1);
      }
    }
    catch (IOException e)
    {
      Log.e(TAG, "Could not get latest version number for extension.", e);
    }
    return wVersion;
  }

  /**
   * A fixed browser version, sent as prodversion in both store URLs.
   */
  private String getChromeVersion()
  {
    return "42.0.2308.0";
  }

  private DownloadResult download(final URL pUrl) throws IOException
  {
    final HttpURLConnection wConnection = connectionFactory.openConnection(pUrl);
    try
    {
      // The content type is read before the body; an error status makes getInputStream throw
      // IOException, which both callers catch.
      final String wContentTypeHeader = wConnection.getContentType();
      final InputStream wInputStream = wConnection.getInputStream();
      final ByteArrayOutputStream wOutputStream = new ByteArrayOutputStream();
      IOUtils.copy(wInputStream, wOutputStream);
      // The raw header value is used as the name when present. Only without it is the name taken
      // from the connection's URL, which after a followed redirect is the redirect target.
      String wFileName = wConnection.getHeaderField("Content-Disposition");
      if (wFileName == null)
      {
        // if the above does not yield results, try to extract it from the URL
        final Matcher wMatcher = FILENAME_PATTERN.matcher(wConnection.getURL().getFile());
        if (wMatcher.find())
        {
          wFileName = wMatcher.group(1);
        }
      }
      return new DownloadResult(wFileName, wOutputStream.toByteArray(), wContentTypeHeader);
    }
    finally
    {
      // Runs on every path, so the connection is released even when reading fails.
      wConnection.disconnect();
    }
  }
}
