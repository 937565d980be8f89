/*
 * Converts locales to and from language-tag strings, using Locale's tag methods from API level 21
 * and a plain language-country split before that. It also derives text direction and alignment
 * values from whether the language is right-to-left.
 */
package net.cyvolor.iam.data;

import android.os.Build;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class LocaleUtils
{
  /**
   * Lists both current and older codes for Hebrew and Yiddish, so whichever spelling
   * Locale.getLanguage reports is matched.
   */
  private static final Set<String> RTL_LANGUAGES = Collections.unmodifiableSet(new HashSet<String>()
  {{
    add("ar"); // Arabic
    add("dv"); // Divehi
    add("fa"); // Persian (Farsi)
    add("ha"); // Hausa
    add("he"); // Hebrew
    add("iw"); // Hebrew (Deprecated)
    add("ji"); // Yiddish (Deprecated)
    add("ps"); // Pashto, Pushto
    add("ur"); // Urdu
    add("yi"); // Yiddish
  }});

  public Locale getDefaultLocale()
  {
    return Locale.getDefault();
  }

  public Locale parseLocale(final String pLocaleString)
  {
    Locale wLocale = null;
    if (Build.VERSION.SDK_INT >= 21)
    {
      wLocale = Locale.forLanguageTag(pLocaleString);
    }
    else
    {
      final String[] wLang = pLocaleString.split("-");
      // Example: "en-US" gives language "en" and country "US", while "zh-Hant-TW" has three parts
      // and is passed whole as the language.
      if (wLang.length == 2)
      {
        wLocale = new Locale(wLang[0], wLang[1]);
      }
      else
      {
        wLocale = new Locale(pLocaleString);
      }
    }
    return wLocale;
  }

  public String formatLocale(final Locale pLocale)
  {
    String wLanguageTag;
    if (Build.VERSION.SDK_INT >= 21)
    {
      wLanguageTag = pLocale.toLanguageTag();
    }
    else
    {
      // Example: language "pt" with country "BR" gives "pt-BR", and with no country just "pt".
      wLanguageTag = pLocale.getLanguage() + (pLocale.getCountry().isEmpty() ? "" : "-" + pLocale.getCountry());
    }
    return wLanguageTag;
  }

  public String getTextDirection(final Locale pLocale)
  {
    return isRtl(pLocale) ? "rtl" : "ltr";
  }

  public String getOppositeDirection(final Locale pLocale)
  {
    return isRtl(pLocale) ? "ltr" : "rtl";
  }

  public String getTextAlign(final Locale pLocale)
  {
    return isRtl(pLocale) ? "right" : "left";
  }

  public String getOppositeAlign(final Locale pLocale)
  {
    return isRtl(pLocale) ? "left" : "right";
  }

  private boolean isRtl(final Locale pLocale)
  {
    return RTL_LANGUAGES.contains(pLocale.getLanguage());
  }

}
