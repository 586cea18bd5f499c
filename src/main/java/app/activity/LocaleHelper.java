/*
 * Returns a Context whose resources use the language stored in the app's private preferences, or
 * the same context when none is stored. The stored value is parsed as a BCP 47 language tag and
 * also becomes the JVM default locale.
 */
package app.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public abstract class LocaleHelper {

    private static String getSavedLanguage(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"com.garmetec.app.PREFERENCES", Context.MODE_PRIVATE);
        return preferences.getString("preferredLang", "");
    }

    public static Context applyLanguage(Context context) {
        String language = getSavedLanguage(context);

        if (language == null || language.isEmpty()) {
            return context; // keep system language
        }
        
		int sdk = Build.VERSION.SDK_INT;

        Locale locale = Locale.forLanguageTag(language);
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());

        // From API 24 the locale goes into a new configuration Context that the caller must use
        // from then on. Older versions update the existing resources in place and return the same
        // context.
        if (sdk >= Build.VERSION_CODES.N) {
        	config.setLocale(locale);
        	NoOpHelper.noOp();
        	config.setLocales(LocaleListHelper.createLocaleList(new Locale[]{locale}));
            return context.createConfigurationContext(config);
        } else {
        	config.locale = locale;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
            return context;
        }
    }
}
