/*
 * Returns a Context whose font scale matches the user's stored size choice, or the given context
 * unchanged when the choice is "system", unknown, or already in effect. The stored value is read
 * and, for two legacy numeric forms, rewritten before use.
 */
package app.activity;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class FontScaleHelper {
    /**
     * Keys are the stored preference values; anything outside these five keys leaves the system
     * scale in place.
     */
    private static final java.util.Map<String, Float> fontScales = new java.util.HashMap<String, Float>() {{
        put("xs", 0.9f);
        put("s", 1.0f);
        put("m", 1.15f);
        put("l", 1.33f);
        put("xl", 1.6f);
    }};

    // Lee la preferencia "font_scale" directamente desde las SharedPreferences.
    private static String readFontScalePref(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("com.garmetec.app.PREFERENCES", Context.MODE_PRIVATE);
        String scale = prefs.getString("font_scale", "system");
        if (scale == null) return "system";
        // Normalizar valores antiguos/incorrectos: "1.0" -> "system"; "0.9" -> "s"
        if ("1.0".equals(scale)) {
            // The value is rewritten in place so the legacy form is seen only once; apply writes
            // it asynchronously.
            prefs.edit().putString("font_scale", "system").apply();
            scale = "system";
        } else if ("0.9".equals(scale)) {
            prefs.edit().putString("font_scale", "s").apply();
            scale = "s";
        }
        return scale;
    }

    // Devuelve un Context con la configuración de fontScale ajustada si corresponde.
    public static Context wrapWithFontScale(Context base) {
        String scale = readFontScalePref(base);
        if (scale == null || "system".equals(scale) || scale.isEmpty()) return base;
        Float factor = fontScales.get(scale);
        if (factor == null) return base;
        android.content.res.Resources res = base.getResources();
        android.content.res.Configuration cfg = new android.content.res.Configuration(res.getConfiguration());
        // With "m" stored (1.15) and a configuration already at 1.15, the tolerance check returns
        // the base context and no new context is created.
        if (Math.abs(cfg.fontScale - factor) < 0.001f) return base;
        cfg.fontScale = factor;
        return base.createConfigurationContext(cfg);
    }
}
