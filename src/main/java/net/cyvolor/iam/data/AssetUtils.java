/*
 * Reads bundled app assets as text or raw bytes, printing read errors and returning a fallback
 * value instead of throwing.
 */
package net.cyvolor.iam.data;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.io.IOUtils;

public class AssetUtils
{
  public static String readTextAsset(final Context pContext, final String pAssetFilename)
  {
    InputStream wIs = null;
    try
    {
      wIs = pContext.getAssets().open(pAssetFilename);

      StringBuilder wStringBuilder = new StringBuilder();
      BufferedReader wBufferedReader = new BufferedReader(new InputStreamReader(wIs, "UTF-8"));
      String wString;
      // Lines are joined again with "\n", so "\r\n" endings become "\n" and a non-empty result
      // always ends with a newline.
      while ((wString = wBufferedReader.readLine()) != null)
      {
        wStringBuilder.append(wString).append("\n");
      }
      return wStringBuilder.toString();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (wIs != null)
      {
        try
        {
          wIs.close();
        }
        catch (IOException e)
        {
        }
      }
    }
    // Reached only after an IOException, and the caller then gets an empty string.
    return "";
  }

  public static byte[] readBytesAsset(final Context pContext, final String pAssetFilename)
  {
    InputStream wIs = null;
    byte[] wByteArray = null;
    try
    {
      wIs = pContext.getAssets().open(pAssetFilename);
      wByteArray = IOUtils.toByteArray(wIs);
      return wByteArray;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      IOUtils.closeQuietly(wIs);
    }
    // Null after an IOException, since the try block returns on success.
    return wByteArray;
  }
}
