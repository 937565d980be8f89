/*
 * Loads an extension package's localized messages.json as a JSONObject, trying the default locale,
 * then its bare language, then the manifest's default_locale, and returns null when no file is
 * found. Each table that is found is parsed and given six predefined @@ entries. These hold the
 * extension id, the locale tag used, and the text direction and alignment values that LocaleUtils
 * gives for that locale.
 */
package net.cyvolor.iam.crx;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import net.cyvolor.iam.data.LocaleUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageLoader {
    private final LocaleUtils localeSource;

    public MessageLoader(LocaleUtils localeSource) {
        this.localeSource = localeSource;
    }

    public JSONObject load(CrxFile crxFile)
            throws UnsupportedEncodingException, JSONException {
        Locale locale = localeSource.getDefaultLocale();
        JSONObject messages = loadLocale(crxFile, locale,
                localeSource.formatLocale(locale));
        // Fall back to the bare language, then to the manifest's default locale
        if (messages == null) {
            String language = locale.getLanguage();
            messages = loadLocale(crxFile, localeSource.parseLocale(language),
                    language);
        }
        if (messages == null) {
            JSONObject manifest = new JSONObject(crxFile.getManifest());
            // getString throws JSONException when the manifest lacks default_locale, so load then
            // fails instead of returning null.
            String language = manifest.getString("default_locale");
            messages = loadLocale(crxFile, localeSource.parseLocale(language),
                    language);
        }
        return messages;
    }

    private JSONObject loadLocale(CrxFile crxFile, Locale locale, String localeTag)
            throws UnsupportedEncodingException, JSONException {
        // Directory names use underscores, so a tag such as pt-BR is looked up at
        // _locales/pt_BR/messages.json; a missing entry yields null, which drives the fallback in
        // load.
        String localePath = String.format("_locales/%s/messages.json",
                localeTag.replace("-", "_"));
        byte[] entry = crxFile.getEntry(localePath);
        return entry != null ? buildMessages(new String(entry, "UTF-8"),
                crxFile.getId(), localeTag, localeSource.getTextDirection(locale),
                localeSource.getOppositeDirection(locale),
                localeSource.getTextAlign(locale),
                        localeSource.getOppositeAlign(locale))
                : null;
    }

    private JSONObject buildMessages(String text, String id, String uiLocale,
            String bidiDir, String bidiReversedDir, String bidiStartEdge,
            String bidiEndEdge) throws JSONException {
        JSONObject messages = new JSONObject(text);
        // put replaces any entry of the same name that came from the file; each value is wrapped
        // as an object with a single message field.
        putMessage(messages, "@@extension_id", id);
        putMessage(messages, "@@ui_locale", uiLocale);
        putMessage(messages, "@@bidi_dir", bidiDir);
        putMessage(messages, "@@bidi_reversed_dir", bidiReversedDir);
        putMessage(messages, "@@bidi_start_edge", bidiStartEdge);
        putMessage(messages, "@@bidi_end_edge", bidiEndEdge);
        return messages;
    }

    private void putMessage(JSONObject messages, String name, String value)
            throws JSONException {
        JSONObject message = new JSONObject();
        message.put("message", value);
        messages.put(name, message);
    }
}
