/*
 * Tests ExtensionManifestParser on packages built in memory, each with the same script, style and
 * English message files and a manifest that varies. Content-script rules are checked against URLs,
 * covering host and scheme matching, excluded matches, include and exclude globs, run_at timing
 * and the frame flag. Background pages and web-accessible resources are checked as well. The
 * scripts helper turns each returned injection into a short string of script file names followed
 * by the CSS text, so one assertion covers both.
 */
package net.cyvolor.iam.crx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;

import net.cyvolor.iam.data.LocaleUtils;
import net.cyvolor.iam.extension.emulation.messages.FrameInfoMessage;
import net.cyvolor.iam.urlfilter.UrlFilter;
import net.cyvolor.iam.urlfilter.UrlPatternMatcher;
import net.cyvolor.iam.urlfilter.WildcardMatcher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtensionManifestParserTest {
    /**
     * The filter and the parser share the same matcher instances, so pattern and glob handling is
     * the same in both.
     */
    private final UrlPatternMatcher patterns = new UrlPatternMatcher();
    private final WildcardMatcher wildcards = new WildcardMatcher();
    private final ExtensionManifestParser parser =
            new ExtensionManifestParser(new UrlFilter(patterns, wildcards), patterns, wildcards);

    /**
     * a.css holds the placeholder __MSG_color__, and the en messages map color to red. Injected
     * CSS therefore shows whether messages were substituted.
     */
    private ExtensionInfo extension(KeyPair key, String manifest) throws Exception {
        return new ExtensionInfo(new CrxFile(TestCrx.build(key, "manifest.json", manifest,
                "a.js", "a();", "b.js", "b();", "a.css", "p{color:__MSG_color__}",
                "_locales/en/messages.json", "{\"color\":{\"message\":\"red\"}}")),
                new MessageLoader(new LocaleUtils()));
    }

    /**
     * Returns null for no injection, so assertNull and assertEquals can be used on the same
     * helper.
     */
    private String scripts(FrameInfoMessage.ScriptInjection injection) throws Exception {
        if (injection == null) {
            return null;
        }
        JSONObject json = injection.toJson();
        StringBuilder names = new StringBuilder();
        JSONObject script = json.optJSONObject("script");
        // Only the last part of each script URL is kept, so the result does not depend on the
        // extension's id or base URL.
        for (int i = 0; script != null && i < script.getJSONArray("scriptSources").length(); i++) {
            String url = script.getJSONArray("scriptSources").getJSONObject(i).getString("url");
            names.append(url.substring(url.lastIndexOf('/') + 1)).append(' ');
        }
        return names.append(json.optString("css").trim()).toString().trim();
    }

    @Test
    public void contentScriptsFollowMatchesGlobsFramesAndRunAt() throws Exception {
        ExtensionInfo info = extension(TestCrx.newKey(), "{\"version\":\"1\",\"default_locale\":\"en\","
                + "\"content_scripts\":["
                + "{\"matches\":[\"https://*.example.test/*\"],\"exclude_matches\":[\"https://*.example.test/private/*\"],"
                + "\"include_globs\":[\"*news*\"],\"exclude_globs\":[\"*draft?\"],\"js\":[\"a.js\"],\"css\":[\"a.css\"],"
                + "\"run_at\":\"document_start\"},"
                + "{\"matches\":[\"<all_urls>\"],\"js\":[\"b.js\"],\"all_frames\":true}]}");

        // The first rule matches here: a subdomain, https, a path containing "news", and true for
        // the last argument. Its CSS arrives with red in place of the placeholder.
        assertEquals("a.js p{color:red}", scripts(parser.getDocumentStartScripts(info, "https://www.example.test/news/1?q", true)));
        // A port in the URL does not stop the host pattern from matching.
        assertEquals("a.js p{color:red}", scripts(parser.getDocumentStartScripts(info, "https://example.test:8443/news", true)));
        // The URL matches the included pattern, but exclude_matches removes the private path.
        assertNull(parser.getDocumentStartScripts(info, "https://www.example.test/private/news", true));
        // badexample.test is not a subdomain of example.test, so the wildcard host does not match
        // it.
        assertNull(parser.getDocumentStartScripts(info, "https://badexample.test/news", true));
        // The path ends in "drafts", which is "draft" plus one character, so the *draft? exclude
        // glob applies.
        assertNull(parser.getDocumentStartScripts(info, "https://www.example.test/news/drafts", true));
        // No "news" in the URL means the *news* include glob fails, even though the host matches.
        assertNull(parser.getDocumentStartScripts(info, "https://www.example.test/sports", true));
        // The pattern names https only, so http is not matched.
        assertNull(parser.getDocumentStartScripts(info, "http://www.example.test/news", true));
        // With false as the last argument the first rule, which has no all_frames, is not
        // returned.
        assertNull(parser.getDocumentStartScripts(info, "https://www.example.test/news", false));
        // The second rule has no run_at, so it comes with the document-end scripts. Because it
        // sets all_frames, it is returned for both true and false.
        assertEquals("b.js", scripts(parser.getDocumentEndScripts(info, "https://other.test/", true)));
        assertEquals("b.js", scripts(parser.getDocumentEndScripts(info, "https://other.test/", false)));
    }

    @Test
    public void backgroundPageWebAccessibleResourcesAndNoContentScripts() throws Exception {
        KeyPair key = TestCrx.newKey();
        ExtensionInfo scripts = extension(key, "{\"version\":\"1\",\"default_locale\":\"en\","
                + "\"background\":{\"scripts\":[\"a.js\",\"b.js\"]},\"web_accessible_resources\":[\"img/*.png\"]}");
        // A background given only as scripts gets a generated page path.
        assertEquals("/_generated_background_page.html", parser.getBackgroundPage(scripts));
        assertEquals("[a.js, b.js]", parser.getBackgroundScripts(scripts).toString());
        assertTrue(parser.isWebAccessibleResource(scripts, "/img/x.png"));
        assertFalse(parser.isWebAccessibleResource(scripts, "/a.js"));
        assertNull(parser.getDocumentStartScripts(scripts, "https://www.example.test/", true));

        // An explicit background page is returned with a leading slash added.
        assertEquals("/bg.html", parser.getBackgroundPage(extension(key,
                "{\"version\":\"1\",\"default_locale\":\"en\",\"background\":{\"page\":\"bg.html\"}}")));
        // Without a background entry there is no background page.
        assertNull(parser.getBackgroundPage(extension(key, "{\"version\":\"1\",\"default_locale\":\"en\"}")));
    }
}
