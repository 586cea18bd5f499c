/*
 * Styles rating TextViews and score backgrounds from a ThemeConfig, resolving color resource ids
 * through the Context. A single lazily created instance builds its threshold rules, circle
 * drawable and sizes on the first styling call, and reuses them until reset. styleRatingView and
 * setBackgroundByScore floor the rating to a level from 0 to 9 and cache resolved colors in 2×10
 * arrays indexed by theme row and level. applyLevelStyles instead walks the descending threshold
 * rules.
 */
package app.theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class RatingColorizer {

    private static RatingColorizer instance;

    /**
     * Threshold rules in descending minValue order; applyLevelStyles relies on that order to stop
     * at the highest threshold the rating meets.
     */
    private final List<ColorRule> levels = new ArrayList<>();
    private ThemeConfig config;

    private boolean initialized = false;
    private int circleSizePx, paddingPx;
    private float textSize;

    private int lightDefaultColor, darkDefaultColor;
    private GradientDrawable circleDrawable;
    /**
     * Indexed [LIGHT_COL or DARK_COL][level 0–9] and holds resolved ARGB colors; colorCached marks
     * filled slots, since 0 is itself a valid color.
     */
    private final int[][] colorCache = new int[2][10];
    private final int[][] luminanceCache = new int[2][10];
    private final boolean[][] colorCached = new boolean[2][10];

    /**
     * Only the DARK_COL row is written, by setBackgroundByScore, and it stores the secondary level
     * color before any HSV adjustment.
     */
    private final int[][] backgroundCache = new int[2][10];
    private final boolean[][] backgroundCached = new boolean[2][10];

    private RatingColorizer() {}

    public static RatingColorizer getInstance() {
        if (instance == null) {
            instance = new RatingColorizer();
        }
        return instance;
    }

    /**
     * The order of adds fixes the descending threshold order, e.g. 5.5 fails 7.0 and 6.0 and
     * matches the 5.0 rule; a rating below 0 matches none.
     */
    private void loadLevels(ThemeConfig config) {
        levels.clear();
        lightDefaultColor = config.lightDefaultColor;
        darkDefaultColor = config.darkDefaultColor;
        levels.add(new ColorRule(7.0, config.lightColorLevel7, config.darkColorLevel7, config.level7TextSize, Typeface.BOLD));
        levels.add(new ColorRule(6.0, config.lightColorLevel6, config.darkColorLevel6, config.level6TextSize, Typeface.BOLD));
        levels.add(new ColorRule(5.0, config.lightColorLevel5, config.darkColorLevel5, config.level5TextSize, Typeface.BOLD));
        levels.add(new ColorRule(4.0, config.lightColorLevel4, config.darkColorLevel4, config.level4TextSize, Typeface.BOLD));
        levels.add(new ColorRule(2.7, config.lightColorLevel2, config.darkColorLevel2, config.level4TextSize, Typeface.NORMAL));
        levels.add(new ColorRule(0, config.lightColorLevel0, config.darkColorLevel0, config.level0TextSize, Typeface.NORMAL));
    }

    private void clearColorCache() {
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 10; j++) {
                colorCache[i][j] = 0;
                luminanceCache[i][j] = 0;
                colorCached[i][j] = false;
            }
        }
    }

    private void clearBackgroundCache() {
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 10; j++) {
                backgroundCached[i][j] = false;
            }
        }
    }

    /**
     * Runs once until reset clears initialized; defaults are built only when no config is set, so
     * an existing config survives reset.
     */
    private void ensureInit(Context context) {
        if (initialized) {
            return;
        }

        if (config == null) {
            config = ThemeConfig.createDefault(context);
        }

        loadLevels(config);
        loadDimens(context);
        initialized = true;
    }

    /**
     * Maps a level to its primary or secondary color resource id; any other level, negatives
     * included, falls to level 9, so callers clamp first.
     */
    private static int levelColor(ThemeConfig config, int level, boolean primary) {
        return switch (level) {
            case 0 -> primary ? config.colorLevel0Primary : config.colorLevel0Secondary;
            case 1 -> primary ? config.colorLevel1Primary : config.colorLevel1Secondary;
            case 2 -> primary ? config.colorLevel2Primary : config.colorLevel2Secondary;
            case 3 -> primary ? config.colorLevel3Primary : config.colorLevel3Secondary;
            case 4 -> primary ? config.colorLevel4Primary : config.colorLevel4Secondary;
            case 5 -> primary ? config.colorLevel5Primary : config.colorLevel5Secondary;
            case 6 -> primary ? config.colorLevel6Primary : config.colorLevel6Secondary;
            case 7 -> primary ? config.colorLevel7Primary : config.colorLevel7Secondary;
            case 8 -> primary ? config.colorLevel8Primary : config.colorLevel8Secondary;
            default -> primary ? config.colorLevel9Primary : config.colorLevel9Secondary;
        };
    }

    /**
     * Converts each sRGB channel to linear light, weights them into relative luminance and picks
     * black above 0.5. Example: gray 0x808080 gives 0.502 per channel, linear about 0.216, so
     * white text; pure white gives 1.0 and black.
     */
    public static int contrastingTextColor(int lightColor) {
        double r = Color.red(lightColor) / 255.0;
        double g = Color.green(lightColor) / 255.0;
        double b = Color.blue(lightColor) / 255.0;

        r = (r <= 0.03928) ? r / 12.92 : Math.pow((r + 0.055) / 1.055, 2.4);
        g = (g <= 0.03928) ? g / 12.92 : Math.pow((g + 0.055) / 1.055, 2.4);
        b = (b <= 0.03928) ? b / 12.92 : Math.pow((b + 0.055) / 1.055, 2.4);

        double luminance = 0.2126 * r + 0.7152 * g + 0.0722 * b;

        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    private void loadDimens(Context context) {
        circleSizePx = (int) context.getResources().getDimension(2131165982);
        paddingPx = (int) context.getResources().getDimension(2131165983);
        float textSizeDp = context.getResources().getDimension(2131165984);
        // getDimension returns pixels; dividing by scaledDensity gives an sp value that
        // setTextSize(COMPLEX_UNIT_SP) scales back, e.g. 24 px at scaledDensity 2 becomes 12 sp
        // and renders at 24 px.
        textSize = textSizeDp / context.getResources().getDisplayMetrics().scaledDensity;
        circleDrawable = new GradientDrawable();
        circleDrawable.setShape(GradientDrawable.OVAL);
        circleDrawable.setSize(circleSizePx, circleSizePx);
        clearColorCache();
    }

    // 채도와 명도에 각각 배수를 곱함 (최대 1), sF가 0.0F이면 채도 0으로 탈색됨
    private static int adjustColor(float sF, float vF, int color) {
        // Example: saturation 0.5 with sF 0.9 becomes 0.45, and value 0.4 with vF 3 reaches the
        // cap of 1.0; the input's alpha is kept unchanged.
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[1] = Math.min(1F, hsv[1] * sF);
        hsv[2] = Math.min(1F, hsv[2] * vF);
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    private void applyTextStyle(Context context, TextView tv, float textSizeSp, int textStyle, int colorResId) {
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        tv.setTypeface(null, textStyle);
        tv.setTextColor(ContextCompat.getColor(context, colorResId));
    }

    public void styleRatingView(Context context, TextView view, double rating, boolean lightTheme) {
        ensureInit(context);

        // Floors then clamps, e.g. 4.7 becomes 4, -1.2 becomes 0 and 12 becomes 9.
        int ratingInt = (int) Math.floor(rating);
        int normalized = Math.max(0, Math.min(9, ratingInt));

        // Light theme uses row LIGHT_COL with primary colors and dark uses row DARK_COL with
        // secondary colors, so the two never share a cache slot.
        int i = lightTheme ? LIGHT_COL : DARK_COL;
        if (!colorCached[i][normalized]) {
            int colorId = levelColor(config, normalized, lightTheme);
            int color = ContextCompat.getColor(context, colorId);
            int luminance = contrastingTextColor(color);
            colorCache[i][normalized] = color;
            luminanceCache[i][normalized] = luminance;
            colorCached[i][normalized] = true;
        }

        // A mutated copy is needed because setColor on a drawable sharing the template's constant
        // state would recolor every view using it.
        GradientDrawable drawable = (GradientDrawable) circleDrawable.getConstantState().newDrawable().mutate();
        drawable.setColor(colorCache[i][normalized]);
        view.setBackground(drawable);
        view.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        view.setTextColor(luminanceCache[i][normalized]);
        view.setTypeface(Typeface.DEFAULT, rating >= 4 ? Typeface.BOLD : Typeface.NORMAL);
        view.setGravity(Gravity.CENTER);
    }

    public void applyLevelStyles(Context context, TextView tvResult, TextView tvRating, double rating, double userRating,
                                 boolean lightTheme, boolean showUserRating, boolean showUserRatingColor)
    {
        ensureInit(context);
        // With the user rating shown, tvResult gets the circle style from the floored user rating
        // and is skipped by the loop; without tvRating nothing is left to do.
        if (tvResult != null && showUserRating) {
            styleRatingView(context, tvResult, (int) Math.floor(userRating), lightTheme);
            if (tvRating == null) return;
        }

        // The first rule whose minValue the rating reaches wins; a rating below 0 or NaN matches
        // none and leaves both views unchanged.
        for (ColorRule level : levels) {
            if (rating >= level.minValue) {
                int colorResId = lightTheme ? level.lightColorId : level.darkColorId;
                if (tvResult != null && !showUserRating) {
                    applyTextStyle(context, tvResult, level.textSize, level.textStyle, colorResId);
                }
                // textColorId holds a color resource id that applyTextStyle resolves; it starts as
                // the theme's default text color.
                int textColorId = lightTheme ? lightDefaultColor : darkDefaultColor;
                if (showUserRatingColor) {
                    // Light theme with the user rating shown takes the primary color of the
                    // clamped user rating; otherwise the rule's color applies to light-theme
                    // ratings below 7 without user rating, or any dark-theme rating of 4 and up.
                    if (showUserRating && lightTheme) {
                        int normalized = Math.max(0, Math.min(9, (int) Math.floor(userRating)));
                        int colorId = levelColor(config, normalized, true);
                        textColorId = colorId;
                    } else if ((!showUserRating && lightTheme && rating < 7) || (!lightTheme && rating >= 4)) {
                        textColorId = colorResId;
                    }
                }
                if (tvRating != null) {
                    applyTextStyle(context, tvRating, level.textSize, level.textStyle, textColorId);
                }

                break;
            }
        }
    }

    private static final int LIGHT_COL = 1;
    private static final int DARK_COL = 0;

    public void setBackgroundByScore(Context context, View target, double rating) {
        ensureInit(context);

        // Ratings below 2 get no color, so the level used below is always between 2 and 9.
        if (rating < 2) {
            target.setBackgroundColor(Color.TRANSPARENT);
            return;
        }

        int normalized = Math.max(0, Math.min(9, (int) Math.floor(rating)));

        if (!backgroundCached[DARK_COL][normalized]) {
            int color = ContextCompat.getColor(context, levelColor(config, normalized, false));
            backgroundCache[DARK_COL][normalized] = color;
            backgroundCached[DARK_COL][normalized] = true;
        }

        int color = backgroundCache[DARK_COL][normalized];

        // Per-level HSV tweak applied to a fresh copy on each call, while the cache keeps the
        // unadjusted color.
        if (normalized == 4) color = adjustColor(0.9F, 3, color);
        else if (normalized == 5) color = adjustColor(1F, 0.9F, color);
        else if (normalized == 6) color = adjustColor(0.8F, 1F, color);
        else if (normalized == 7) color = adjustColor(0.9F, 0.7F, color);
        else if (normalized == 8) color = adjustColor(0.1F, 2F, color);
        else if (normalized >= 9) color = adjustColor(0F, 1.2F, color);

        // Strips alpha to get a fully transparent top and a roughly half-opaque bottom of the same
        // RGB, e.g. 0xFF336699 gives 0x00336699 and 0x7F336699.
        int color2 = color & 0xFFFFFF | 0x7F000000;
        int color1 = color & 0xFFFFFF;

        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { color1, color2 }
        );
        gradient.setShape(GradientDrawable.RECTANGLE);

        target.setBackground(gradient);
    }

    /**
     * Forces ensureInit to reload levels and dimensions; the background cache is cleared here
     * because ensureInit never touches it.
     */
    public void reset(Context context) {
        initialized = false;
        ensureInit(context);
        clearBackgroundCache();
        clearColorCache();
    }

    /**
     * One threshold rule: ratings at or above minValue use its light or dark color resource id, sp
     * text size and Typeface style.
     */
    public static class ColorRule {
        public final double minValue;
        public final int lightColorId;
        public final int darkColorId;
        public final float textSize;
        public final int textStyle;

        public ColorRule(double minValue, int lightColorId, int darkColorId, float textSize, int textStyle) {
            this.minValue = minValue;
            this.lightColorId = lightColorId;
            this.darkColorId = darkColorId;
            this.textSize = textSize;
            this.textStyle = textStyle;
        }
    }
}
