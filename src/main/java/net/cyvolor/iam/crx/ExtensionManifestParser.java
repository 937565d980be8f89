package net.cyvolor.iam.crx;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import net.cyvolor.iam.urlfilter.UrlFilter;
import net.cyvolor.iam.urlfilter.UrlPatternMatcher;
import net.cyvolor.iam.urlfilter.WildcardMatcher;
import net.cyvolor.iam.extension.emulation.messages.FrameInfoMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtensionManifestParser
{
  private final UrlFilter urlFilter;
  private final UrlPatternMatcher urlPatternMatcher;
  private final WildcardMatcher wildcardMatcher;

  public ExtensionManifestParser(final UrlFilter pUrlFilter, final UrlPatternMatcher pUrlPatternMatcher, final WildcardMatcher pWildcardMatcher)
  {
    this.urlFilter = pUrlFilter;
    this.urlPatternMatcher = pUrlPatternMatcher;
    this.wildcardMatcher = pWildcardMatcher;
  }

  public FrameInfoMessage.ScriptInjection getDocumentStartScripts(final ExtensionInfo pExtensionInfo, final String pPageUrl, final boolean pMainFrame)
      throws UnsupportedEncodingException, MalformedURLException, JSONException
  {
    return buildContentScripts(true, pExtensionInfo, pPageUrl, pMainFrame);
  }

  public FrameInfoMessage.ScriptInjection getDocumentEndScripts(final ExtensionInfo pExtensionInfo, final String pPageUrl, final boolean pMainFrame)
      throws UnsupportedEncodingException, MalformedURLException, JSONException
  {
    return buildContentScripts(false, pExtensionInfo, pPageUrl, pMainFrame);
  }

  public boolean isWebAccessibleResource(final ExtensionInfo pExtensionInfo, final String pRequestedPath) throws JSONException
  {
    final JSONArray wWebAccessibleResources = new JSONObject(pExtensionInfo.getLocalizedManifest()).getJSONArray("web_accessible_resources");
    // The first character, expected to be "/", is dropped before matching, so "/img/a.png" is
    // tested as "img/a.png"; getJSONArray throws JSONException when the manifest has no such
    // array.
    return wildcardMatcher.matchesAny(pRequestedPath.substring(1), toStringList(wWebAccessibleResources));
  }

  public List<String> getBackgroundScripts(final ExtensionInfo pExtensionInfo) throws JSONException
  {
    final List<String> wResult = new ArrayList<String>();
    final JSONObject wManifest = new JSONObject(pExtensionInfo.getLocalizedManifest());
    final JSONObject wBackground = wManifest.optJSONObject("background");
    if (wBackground != null && wBackground.has("scripts"))
    {
      // Scripts keep manifest order, and the result is an empty list, never null, when there are
      // none.
      wResult.addAll(toStringList(wBackground.getJSONArray("scripts")));
    }
    return wResult;
  }

  public String getContentSecurityPolicy(final ExtensionInfo pExtensionInfo) throws JSONException
  {
    final JSONObject wManifest = new JSONObject(pExtensionInfo.getLocalizedManifest());
    // When the manifest sets no policy, this default limits scripts and objects to the extension's
    // own origin.
    return wManifest.optString("content_security_policy", "script-src 'self'; object-src 'self'");
  }

  public String getBackgroundPage(final ExtensionInfo pExtensionInfo) throws JSONException
  {
    String wBackgroundPage = null;
    final JSONObject wManifest = new JSONObject(pExtensionInfo.getLocalizedManifest());
    final JSONObject wBackground = wManifest.optJSONObject("background");
    if (wBackground != null)
    {
      // A "scripts" array takes precedence over "page". Without it, "page" is required, and
      // "bg.html" becomes "/bg.html"; the result is null when there is no background object.
      if (wBackground.optJSONArray("scripts") != null)
      {
        wBackgroundPage = "/_generated_background_page.html";
      }
      else
      {
        wBackgroundPage = "/" + wBackground.getString("page");
      }
    }
    return wBackgroundPage;
  }

  private FrameInfoMessage.ScriptInjection buildContentScripts(final boolean pDocumentStart, final ExtensionInfo pExtensionInfo, final String pPageUrl, final boolean pMainFrame)
      throws UnsupportedEncodingException, MalformedURLException, JSONException
  {
    boolean wInjected = false;
    final String wOrigin = "iam-extension://" + pExtensionInfo.getExtensionId();
    final JSONObject wManifest = new JSONObject(pExtensionInfo.getLocalizedManifest());
    final JSONArray wContentScripts = wManifest.optJSONArray("content_scripts");
    if (wContentScripts == null)
    {
      return null;
    }
    final List<FrameInfoMessage.ScriptSource> wScriptSources = new ArrayList<FrameInfoMessage.ScriptSource>();
    final StringBuilder wCss = new StringBuilder();
    // Entries are visited in manifest order, so scripts and CSS from several matching entries are
    // joined in that order.
    for (int cindex = 0; cindex < wContentScripts.length(); ++cindex)
    {
      final JSONObject wContentScript = wContentScripts.getJSONObject(cindex);
      if (matchesContentScript(pMainFrame, wContentScript, pDocumentStart, pPageUrl))
      {
        wScriptSources.addAll(buildScriptFiles(wContentScript, pExtensionInfo, wOrigin));
        wCss.append(buildCss(wContentScript, pExtensionInfo));
      }
    }
    final FrameInfoMessage.ScriptInjection wInjection = new FrameInfoMessage.ScriptInjection();
    if (wScriptSources.size() > 0)
    {
      final FrameInfoMessage.ContentScriptInfo wScript = new FrameInfoMessage.ContentScriptInfo();
      wScript.setOrigin(wOrigin);
      wScript.setContentSecurityPolicy("");
      wScript.setScriptSources(wScriptSources);
      wInjection.setScript(wScript);
      wInjected = true;
    }
    if (wCss.length() > 0)
    {
      wInjection.setCss(wCss.toString());
      wInjected = true;
    }
    // Null means nothing to inject, whether the manifest has no content scripts or no matching
    // entry lists any files.
    return wInjected ? wInjection : null;
  }

  private boolean matchesContentScript(final boolean pMainFrame, final JSONObject pContentScript, final boolean pDocumentStart, final String pPageUrl)
      throws MalformedURLException, JSONException
  {
    // Subframes get an entry only when it sets "all_frames"; main frames get every entry that
    // passes the other checks.
    if (pMainFrame || pContentScript.optBoolean("all_frames"))
    {
      final String wRunAt = pContentScript.optString("run_at", null);
      // Only "document_start" selects the start pass. Any other value or none, such as
      // "document_end" or "document_idle", goes to the end pass, so each entry is injected in
      // exactly one of the two passes.
      final boolean wInjectAtStartOnly = wRunAt != null && "document_start".equals(wRunAt);
      if (pDocumentStart == wInjectAtStartOnly)
      {
        // Absent arrays are passed on as null, not as empty lists.
        if (urlFilter.allows(pPageUrl,
            toStringList(pContentScript.optJSONArray("matches")),
            toStringList(pContentScript.optJSONArray("exclude_matches")),
            toStringList(pContentScript.optJSONArray("include_globs")),
            toStringList(pContentScript.optJSONArray("exclude_globs"))))
        {
          return true;
        }
      }
    }
    return false;
  }

  private List<FrameInfoMessage.ScriptSource> buildScriptFiles(final JSONObject pContentScript, final ExtensionInfo pExtensionInfo, final String pOrigin)
      throws UnsupportedEncodingException, JSONException
  {
    List<FrameInfoMessage.ScriptSource> wScriptSources = null;
    final List<String> wScriptFiles = toStringList(pContentScript.optJSONArray("js"));
    if (wScriptFiles != null)
    {
      wScriptSources = new ArrayList<FrameInfoMessage.ScriptSource>(wScriptFiles.size() << 1);
      for (final String wScriptFile : wScriptFiles)
      {
        final FrameInfoMessage.ScriptSource wSource = new FrameInfoMessage.ScriptSource();
        wSource.setUrl(pOrigin + "/" + wScriptFile);
        // Script code is read raw as UTF-8 with no message substitution, unlike CSS, which goes
        // through getLocalizedFile.
        wSource.setCode(new String(pExtensionInfo.getFile(wScriptFile), "UTF-8"));
        wScriptSources.add(wSource);
      }
    }
    else
    {
      // An entry without "js" contributes an empty list, so the caller's addAll never receives
      // null.
      wScriptSources = new ArrayList<FrameInfoMessage.ScriptSource>(0);
    }
    return wScriptSources;
  }

  private String buildCss(final JSONObject pContentScript, final ExtensionInfo pExtensionInfo) throws UnsupportedEncodingException, JSONException
  {
    final StringBuilder wCssBuilder = new StringBuilder();
    final List<String> wCssFiles = toStringList(pContentScript.optJSONArray("css"));
    if (wCssFiles != null)
    {
      for (final String wCssFile : wCssFiles)
      {
        // Each stylesheet is prefixed with a newline so that files stay apart once joined, across
        // entries too.
        wCssBuilder.append("\n" + pExtensionInfo.getLocalizedFile(wCssFile));
      }
    }
    return wCssBuilder.toString();
  }

  private List<String> toStringList(final JSONArray pJsonArray) throws JSONException
  {
    // Returns null rather than an empty list for a missing array, so callers can tell absent from
    // empty; an element that is not a string fails the cast with ClassCastException.
    List<String> wReturn = null;
    if (pJsonArray == null)
    {
      wReturn = null;
    }
    else
    {
      wReturn = new ArrayList<String>(pJsonArray.length() << 1);
      for (int wIndex = 0; wIndex < pJsonArray.length(); wIndex++)
      {
        wReturn.add((String) pJsonArray.get(wIndex));
      }
    }
    return wReturn;
  }
}
