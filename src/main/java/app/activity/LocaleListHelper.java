/*
 * Builds an Android LocaleList from a locale array through one static factory.
 */
package app.activity;

import android.os.LocaleList;

import java.util.Locale;

public abstract class LocaleListHelper {

    public static LocaleList createLocaleList(Locale[] locales) {
        return new LocaleList(locales);
    }
}
