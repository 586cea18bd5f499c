/*
 * Holds the color resource ids and sp text sizes that RatingColorizer uses to style ratings, and
 * builds a default set from app resources. Threshold fields for levels 7, 6, 5, 4, 2 and 0 feed
 * the text-styling rules, while Primary and Secondary pairs for levels 0–9 feed circle and
 * background colors. Fields are plain and mutable and are read directly by RatingColorizer.
 */
package app.theme;

import android.content.Context;

import java.io.Serializable;

/**
 * With no serialVersionUID declared, Java derives one from the class shape, so adding or renaming
 * fields makes previously serialized instances fail to deserialize.
 */
public class ThemeConfig implements Serializable {
    public int version = 2;

    public String styleId;

    public String styleName;

    /**
     * Text sizes in sp, applied with TypedValue.COMPLEX_UNIT_SP; level4TextSize also serves the
     * 2.7 rule in RatingColorizer.
     */
    public float level5TextSize;

    public float level6TextSize;

    public float level7TextSize;

    public float level4TextSize;

    public float level0TextSize;

    /**
     * Color resource ids, not ARGB values; RatingColorizer resolves them with
     * ContextCompat.getColor for the light or dark theme.
     */
    public int lightColorLevel7;

    public int darkColorLevel7;

    public int lightColorLevel6;

    public int darkColorLevel6;

    public int lightColorLevel5;

    public int darkColorLevel5;

    public int lightColorLevel4;

    public int darkColorLevel4;

    public int lightColorLevel2;

    public int darkColorLevel2;


    public int lightColorLevel0;

    public int darkColorLevel0;

    /**
     * Per-level color resource ids: Primary serves light-theme circles and user-rating text,
     * Secondary serves dark-theme circles and score backgrounds.
     */
    public int colorLevel0Primary;

    public int colorLevel0Secondary;

    public int colorLevel1Primary;

    public int colorLevel1Secondary;

    public int colorLevel2Primary;

    public int colorLevel2Secondary;

    public int colorLevel3Primary;

    public int colorLevel3Secondary;

    public int colorLevel4Primary;

    public int colorLevel4Secondary;

    public int colorLevel5Primary;

    public int colorLevel5Secondary;

    public int colorLevel6Primary;

    public int colorLevel6Secondary;

    public int colorLevel7Primary;

    public int colorLevel7Secondary;

    public int colorLevel8Primary;

    public int colorLevel8Secondary;


    public int colorLevel9Primary;

    public int colorLevel9Secondary;

    /**
     * Fallback text color resource ids for the rating view when no level color applies.
     */
    public int lightDefaultColor;

    public int darkDefaultColor;

    /**
     * Fills every field from fixed resource ids; the Context is needed only to read and convert
     * the text size dimensions, so the result depends on the current display density.
     */
    public static ThemeConfig createDefault(Context context) {
        ThemeConfig config = new ThemeConfig();
        config.styleId = "default";
        config.styleName = "Default";
        config.level5TextSize = dpToSp(context, context.getResources().getDimension(2131165350));
        config.level6TextSize = dpToSp(context, context.getResources().getDimension(2131165351));
        config.level7TextSize = dpToSp(context, context.getResources().getDimension(2131165349));
        config.level4TextSize = dpToSp(context, context.getResources().getDimension(2131165352));
        config.level0TextSize = dpToSp(context, context.getResources().getDimension(2131165354));
        config.lightColorLevel7 = 2131100466;
        config.darkColorLevel7 = 2131100465;
        config.lightColorLevel6 = 2131100463;
        config.darkColorLevel6 = 2131100462;
        config.lightColorLevel5 = 2131100460;
        config.darkColorLevel5 = 2131100459;
        config.lightColorLevel4 = 2131100457;
        config.darkColorLevel4 = 2131100456;
        config.lightColorLevel2 = 2131100454;
        config.darkColorLevel2 = 2131100453;
        config.lightColorLevel0 = 2131100451;
        config.darkColorLevel0 = 2131100450;
        config.colorLevel0Primary = 2131100467;
        config.colorLevel0Secondary = 2131100468;
        config.colorLevel1Primary = 2131100469;
        config.colorLevel1Secondary = 2131100470;
        config.colorLevel2Primary = 2131100471;
        config.colorLevel2Secondary = 2131100472;
        config.colorLevel3Primary = 2131100473;
        config.colorLevel3Secondary = 2131100474;
        config.colorLevel4Primary = 2131100475;
        config.colorLevel4Secondary = 2131100476;
        config.colorLevel5Primary = 2131100477;
        config.colorLevel5Secondary = 2131100478;
        config.colorLevel6Primary = 2131100479;
        config.colorLevel6Secondary = 2131100480;
        config.colorLevel7Primary = 2131100481;
        config.colorLevel7Secondary = 2131100482;
        config.colorLevel8Primary = 2131100483;
        config.colorLevel8Secondary = 2131100484;
        config.colorLevel9Primary = 2131100485;
        config.colorLevel9Secondary = 2131100486;
        config.lightDefaultColor = 2131099762;
        config.darkDefaultColor = 2131099761;
        return config;
    }

    /**
     * getDimension yields pixels, so dividing by scaledDensity gives the sp value, e.g. 36 px at
     * scaledDensity 3 becomes 12 sp.
     */
    private static float dpToSp(Context context, float dp) {
        return dp / context.getResources().getDisplayMetrics().scaledDensity;
    }
}
