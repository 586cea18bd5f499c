package app.marker;

import android.util.SparseArray;

import com.google.android.gms.maps.model.BitmapDescriptor;

import app.activity.QuakeConfig;

/**
 * Appearance settings for quake markers, as read from the map settings, plus the icons already
 * drawn with them. The map screens build a new style whenever a setting may have changed and keep
 * the old one (and its icon cache) if {@link #sameAs} says nothing differs.
 *
 * <p>quakeMarkerStyle: 0 sets {@link #ringOnly}, 2 sets {@link #boldRing}, 1 sets neither and
 * selects the predefined drawables. weightOfQuakesOnMap goes through {@link #setWeight}.
 */
public class MarkerStyle {

    // Weights stored in "weightOfQuakesOnMap". The settings screens use two sets of names; equal
    // values mean the same weight. WEIGHT_OFF/WEIGHT_HIGHER (pro only) keep markers strong at
    // every zoom level.
    public static final int WEIGHT_VERY_LIGHT = -1;
    public static final int WEIGHT_NORMAL = 0;
    public static final int WEIGHT_LIGHT = WEIGHT_NORMAL;
    public static final int WEIGHT_HIGH = 1;
    public static final int WEIGHT_HEAVY = WEIGHT_HIGH;
    public static final int WEIGHT_HIGHER = 2;
    public static final int WEIGHT_OFF = WEIGHT_HIGHER;

    // Size modes: MODE_FORCE shrinks the icons by one magnitude step, MODE_FUTURE by two.
    public static final int MODE_NORMAL = 0;
    public static final int MODE_FORCE = 1;
    public static final int MODE_FUTURE = 2;

    /**
     * Shade levels from light to strong. index goes into the icon cache key.
     */
    public enum ShadeLevel {
        VERY_LIGHT(0, 0.7f, 0.35f, 0.55f, 0.6f),
        LIGHT(1, 0.85f, 0.5f, 0.7f, 0.8f),
        MEDIUM(2, 1.0f, 0.65f, 0.85f, 1.0f),
        STRONG(3, 1.25f, 0.8f, 1.0f, 1.2f);

        public final int index;
        public final float strokeFactor;
        public final float fillAlpha;
        public final float ringAlpha;
        public final float ringFade;

        ShadeLevel(int index, float strokeFactor, float fillAlpha, float ringAlpha, float ringFade) {
            this.index = index;
            this.strokeFactor = strokeFactor;
            this.fillAlpha = fillAlpha;
            this.ringAlpha = ringAlpha;
            this.ringFade = ringFade;
        }
    }

    /** Size factor of the drawn icons ("scaleOfEQCircles"). */
    public double scale = QuakeConfig.scaleUnit;
    /** Drawn marker with its single colored ring (quakeMarkerStyle 0). */
    public boolean ringOnly = false;
    /** Drawn marker with the fading rings of larger quakes (quakeMarkerStyle 2). */
    public boolean boldRing = false;
    /** Marker weight as set by setWeight, one of the WEIGHT_ values. */
    public int shadeSetting = WEIGHT_NORMAL;
    /** Age limit of the shown quakes in days; long spans get smaller icons. */
    public int maxAgeDays = 1;
    /** Explicit size mode; MODE_NORMAL lets maxAgeDays decide. */
    public int mode = MODE_NORMAL;

    private final SparseArray<BitmapDescriptor> iconCache = new SparseArray<>();

    public void setWeight(int weight) {
        shadeSetting = Math.max(WEIGHT_VERY_LIGHT, Math.min(WEIGHT_HIGHER, weight));
    }

    /**
     * The explicit mode if one is set. Otherwise spans over 31 days give MODE_FUTURE and spans
     * over 7 days MODE_FORCE, so that long lists do not cover the map.
     */
    public int getMode() {
        if (mode != MODE_NORMAL) return mode;
        if (maxAgeDays > 31) return MODE_FUTURE;
        if (maxAgeDays > 7) return MODE_FORCE;
        return MODE_NORMAL;
    }

    /** Neither ring style chosen: the predefined drawables are used. */
    public boolean useDrawables() {
        return !ringOnly && !boldRing;
    }

    public boolean showRings() {
        return boldRing;
    }

    /**
     * Markers get lighter when zoomed out, where many overlap, and stronger when zoomed in. The
     * weight, bias and selection shift the level; the result is clamped to the existing levels.
     */
    public static ShadeLevel getShadeLevel(int shadeSetting, float zoom, int bias, boolean selected) {
        int level;
        if (zoom < 3f) level = ShadeLevel.LIGHT.index;
        else if (zoom < 7f) level = ShadeLevel.MEDIUM.index;
        else level = ShadeLevel.STRONG.index;
        level += shadeSetting + bias;
        if (selected) level++;
        ShadeLevel[] levels = ShadeLevel.values();
        level = Math.max(0, Math.min(levels.length - 1, level));
        return levels[level];
    }

    public synchronized BitmapDescriptor getCachedIcon(int key) {
        return iconCache.get(key);
    }

    public synchronized void cacheIcon(int key, BitmapDescriptor descriptor) {
        if (descriptor != null) iconCache.put(key, descriptor);
    }

    /**
     * True if every setting equals the other style's; the icon caches are not compared.
     */
    public boolean sameAs(MarkerStyle other) {
        if (other == null) return false;
        return ringOnly == other.ringOnly
                && boldRing == other.boldRing
                && Double.compare(scale, other.scale) == 0
                && shadeSetting == other.shadeSetting
                && maxAgeDays == other.maxAgeDays
                && mode == other.mode;
    }
}
