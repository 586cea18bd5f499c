package app.helpers;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/// Converts locale text to language codes and numeric language IDs.
public abstract class LanguageCodes {

    /// Language IDs keyed by two-letter language.
    private static final Map<String, Integer> codesByLanguage = new HashMap<>();

    /// Creates the static language map.
    static {
        // The IDs are fixed values independent of insertion order. Keys must be lowercase
        // two-letter codes, as produced by normalizeLocale. English is 0, which is also the
        // fallback for any unknown language.
        codesByLanguage.put("en", 0);
        codesByLanguage.put("de", 1);
        codesByLanguage.put("fr", 2);
        codesByLanguage.put("el", 6);
        codesByLanguage.put("es", 8);
        codesByLanguage.put("ru", 11);
        codesByLanguage.put("it", 12);
        codesByLanguage.put("pt", 3);
        codesByLanguage.put("id", 4);
        codesByLanguage.put("in", 4);
        codesByLanguage.put("ar", 5);
        codesByLanguage.put("fa", 7);
        codesByLanguage.put("tr", 9);
        codesByLanguage.put("ja", 10);
        codesByLanguage.put("zh", 13);
        codesByLanguage.put("pl", 14);
        codesByLanguage.put("hi", 15);
        codesByLanguage.put("th", 16);
        codesByLanguage.put("tl", 17);
        codesByLanguage.put("ko", 18);
    }

    /// Returns the current normalized two-letter app language.
    public static String currentLanguage() {
        // Locale.toString() uses '_' (for example "en_US"), which normalizeLocale splits on.
        return normalizeLocale(Locale.getDefault().toString());
    }

    /// Returns the numeric language ID for the current locale.
    public static int currentLanguageId() {
        return languageIdOf(Locale.getDefault().toString());
    }

    /// Converts a locale string into the two-letter lowercase language used by this app.
    public static String normalizeLocale(String locale) {
        // Lowercasing with Locale.US avoids locale-specific case rules. "zh-rCN" and "zh_CN" both
        // become "zh".
        String normalized = locale.toLowerCase(Locale.US).replace("zh-rcn", "zh").replace("zh_cn", "zh");
        // '_' is tried before '-': "pt_BR" gives "pt" and "en-US" gives "en".
        int separatorIndex = normalized.indexOf('_');
        if (separatorIndex < 0) {
            separatorIndex = normalized.indexOf('-');
        }
        // A separator at index 0 leaves the string whole, so it then falls to the length check.
        if (separatorIndex > 0) {
            normalized = normalized.substring(0, separatorIndex);
        }
        // Any result not exactly two characters becomes "en", e.g. "" or "fil".
        return normalized.length() == 2 ? normalized : "en";
    }

    /// Converts a three-letter language code to a two-letter language, or returns null if unknown.
    @Nullable
    public static String toLanguageCode(@Nullable String textSourceLanguage) {

        if (textSourceLanguage == null) {
            return null;
        }

        // Trimming and lowercasing let " ENG " match "eng".
        String iso3 = textSourceLanguage.trim().toLowerCase(Locale.US);
        switch (iso3) {
            // Both ISO 639-2 forms map to the same language where they differ, e.g. "ger" and
            // "deu".
            case "eng":
                return "en";
            case "deu":
            case "ger":
                return "de";
            case "fra":
            case "fre":
                return "fr";
            case "spa":
                return "es";
            case "ita":
                return "it";
            case "por":
                return "pt";
            case "ell":
            case "gre":
                return "el";
            case "rus":
                return "ru";
            case "ara":
                return "ar";
            case "fas":
            case "per":
                return "fa";
            case "tur":
                return "tr";
            case "jpn":
                return "ja";
            case "zho":
            case "chi":
                return "zh";
            case "kor":
                return "ko";
            case "pol":
                return "pl";
            case "hin":
                return "hi";
            case "tha":
                return "th";
            case "tgl":
                return "tl";
            case "ind":
                return "id";
        }

        // Two-letter input passes through unchanged, e.g. "de". Any other unknown length yields
        // null.
        return iso3.length() == 2 ? iso3 : null;
    }

    /// Returns the language ID for a three-letter language code, or English as fallback.
    public static int languageIdOfCode3(@Nullable String textSourceLanguage) {
        String languageCode = toLanguageCode(textSourceLanguage);
        if (languageCode == null) {
            return 0;
        }
        int languageId = languageIdOf(languageCode);
        return languageId >= 0 ? languageId : 0;
    }

    /// Returns the language ID for a locale string, with English as fallback.
    public static int languageIdOf(String locale) {
        // Null and empty are handled here because normalizeLocale would throw on null.
        if (locale == null || locale.isEmpty()) {
            return 0;
        }
        String language = normalizeLocale(locale);
        Integer languageId = codesByLanguage.get(language);
        // Two-letter languages missing from the map, e.g. "nl", get 0.
        return languageId != null ? languageId : 0;
    }

}
