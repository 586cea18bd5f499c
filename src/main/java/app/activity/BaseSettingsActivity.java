/*
 * Passes the base context through LocaleHelper.applyLanguage, then
 * FontScaleHelper.wrapWithFontScale, before attaching it, so subclass activities run on that
 * adjusted context.
 */
package app.activity;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseSettingsActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        Context localized = LocaleHelper.applyLanguage(newBase);
        super.attachBaseContext(FontScaleHelper.wrapWithFontScale(localized));
    }
}
