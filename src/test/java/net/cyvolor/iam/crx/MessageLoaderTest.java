/*
 * Tests how MessageLoader picks a messages file for the JVM default locale. It tries the full
 * locale first, then the language alone, then the manifest's default_locale. The tests also check
 * the predefined @@ messages it adds and the manifest with __MSG_ placeholders replaced. The
 * default locale is changed for each load and restored after each test.
 */
package net.cyvolor.iam.crx;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import net.cyvolor.iam.data.LocaleUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageLoaderTest {
    private final Locale saved = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(saved);
    }

    private ExtensionInfo load(String locale, String... files) throws Exception {
        // The loader reads the JVM default locale, so it is set before the package is built and
        // parsed.
        Locale.setDefault(Locale.forLanguageTag(locale));
        String[] all = new String[files.length + 2];
        all[0] = "manifest.json";
        // Every package has the same manifest, whose name is a message placeholder and whose
        // default_locale is fr. Only the messages files decide the resolved name.
        all[1] = "{\"name\":\"__MSG_name__\",\"version\":\"1\",\"default_locale\":\"fr\"}";
        System.arraycopy(files, 0, all, 2, files.length);
        return new ExtensionInfo(new CrxFile(TestCrx.build(TestCrx.newKey(), all)), new MessageLoader(new LocaleUtils()));
    }

    private static String messages(String name) {
        return "{\"name\":{\"message\":\"" + name + "\"}}";
    }

    @Test
    public void looksUpFullLocaleThenLanguageThenDefaultLocale() throws Exception {
        String[] files = {"_locales/en_US/messages.json", messages("US"), "_locales/en/messages.json", messages("English"),
                "_locales/fr/messages.json", messages("French"), "_locales/ar/messages.json", messages("Arabic")};
        // en-US matches _locales/en_US exactly; en-GB has no folder, so it falls back to en; de-DE
        // matches neither, so it falls back to the default fr.
        assertEquals("US", load("en-US", files).getName());
        assertEquals("English", load("en-GB", files).getName());
        assertEquals("French", load("de-DE", files).getName());

        ExtensionInfo arabic = load("ar", files);
        JSONObject predefined = new JSONObject(arabic.getMessagesString());
        assertEquals("Arabic", arabic.getName());
        // Arabic is a right-to-left language, so the text direction is rtl and the start edge is
        // right.
        assertEquals("rtl", predefined.getJSONObject("@@bidi_dir").getString("message"));
        assertEquals("right", predefined.getJSONObject("@@bidi_start_edge").getString("message"));
        assertEquals("ar", predefined.getJSONObject("@@ui_locale").getString("message"));
        assertEquals(arabic.getExtensionId(), predefined.getJSONObject("@@extension_id").getString("message"));
        // The localized manifest keeps its field order and has only the placeholder replaced.
        assertEquals("{\"name\":\"Arabic\",\"version\":\"1\",\"default_locale\":\"fr\"}", arabic.getLocalizedManifest());
    }
}
