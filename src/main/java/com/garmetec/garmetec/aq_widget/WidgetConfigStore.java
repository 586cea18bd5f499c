/*
 * Stores each widget's settings as a JSON string in app preferences, using a slot map that ties
 * every app widget id to one of ten slots, each slot with its own key. saveSettings clamps the
 * settings, finds or assigns a slot and writes the JSON. loadSettings finds the slot, reads the
 * JSON over default values and clamps the result. removeWidget frees the slot and blanks its
 * stored JSON. The slot map is read again from preferences on every call and written back after
 * each change, so nothing is held in memory between calls.
 */
package com.garmetec.garmetec.aq_widget;

import app.activity.QuakeConfig;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.garmetec.garmetec.MyApplication;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * One source of truth for widget configuration.
 * - Reads/writes app prefs via MyApplication
 * - Provides WidgetSettings with sane defaults
 * - Clamps/validates values
 */
public abstract class WidgetConfigStore {

    // Up to 10 slots; each slot holds the JSON settings of one widget
    private static final String PREF_SLOT_MAP       = "aqw_widgetSlotMap";          // JSON map: appWidgetId -> slot(1..10)
    /**
     * The slot number is appended to this prefix, so slot 3 is stored under "aqw_widgetConfig_3".
     */
    private static final String PREF_CFG_PREFIX      = "aqw_widgetConfig_";    // + slot -> JSON settings

    public static final float DEFAULT_MIN_MAG = (float) QuakeConfig.freeMaxMagnitude;

    /**
     * Wraps a JSON object whose keys are widget ids as strings and whose values are slot numbers.
     * A null object becomes an empty map.
     */
    private static final class SlotMap {
        private final JSONObject slots;
        SlotMap(JSONObject slots) { this.slots = (slots != null) ? slots : new JSONObject(); }
        int getSlot(int appWidgetId) {
            try {
                // A missing key, or a value outside 1..10, reads as 0.
                int v = slots.optInt(String.valueOf(appWidgetId), 0);
                return (v >= 1 && v <= 10) ? v : 0; // 0 = unassigned
            } catch (Exception e) { return 0; }
        }
        /**
         * A slot counts as used if any entry maps to it. This takes a linear scan over all
         * entries.
         */
        boolean isSlotUsed(int slot) {
            try {
                Iterator<String> it = slots.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    if (slots.optInt(k, 0) == slot) return true;
                }
            } catch (Exception ignored) {}
            return false;
        }
        int firstFreeSlot(int maxSlots) {
            // Returns the lowest unused slot: with slots 1 and 3 taken, it returns 2.
            for (int i = 1; i <= maxSlots; i++) if (!isSlotUsed(i)) return i;
            return 0; // no free slot
        }
        void setSlot(int appWidgetId, int slot) {
            // Any JSON exception here is ignored, so a failed put leaves the map unchanged.
            try { slots.put(String.valueOf(appWidgetId), slot); } catch (Exception ignored) {}
        }
        void removeSlot(int appWidgetId) {
            try { slots.remove(String.valueOf(appWidgetId)); } catch (Exception ignored) {}
        }
        String serialize() { return slots.toString(); }
    }

    /**
     * Changes the settings in place. type is limited to 0..2 (otherwise 0), manualMaxItems to
     * 1..30, minMag to 0..7 and maxNum to 1..100. maxAgeSec is at least 60, and it is capped by
     * maxAgeMaxSeconds only when that bound is positive. A continent outside 0..20 resets to 0
     * instead of being capped.
     */
    private static void clampSettings(WidgetSettings s, long maxAgeMaxSeconds) {
        if (s.type < 0 || s.type > 2) s.type = 0;

        if (s.manualMaxItems < 1) s.manualMaxItems = 1;
        if (s.manualMaxItems > 30) s.manualMaxItems = 30;

        if (s.minMag < 0.0f) s.minMag = 0.0f;
        if (s.minMag > 7.0f) s.minMag = 7.0f;

        if (s.maxNum < 1) s.maxNum = 1;
        if (s.maxNum > 100) s.maxNum = 100;

        if (s.maxAgeSec < 60L) s.maxAgeSec = 60L;
        if (maxAgeMaxSeconds > 0 && s.maxAgeSec > maxAgeMaxSeconds) s.maxAgeSec = maxAgeMaxSeconds;

        if (s.name == null) s.name = "";
        if (s.country == null) s.country = "";
        if (s.state == null) s.state = "";
        if (s.continent < 0) s.continent = 0;
        if (s.continent > 20) s.continent = 0;

        if (s.filterMode != 0 && s.filterMode != 1 && s.filterMode != 2 && s.filterMode != 3) s.filterMode = 0;
        if (s.stateUS < 0) s.stateUS = 0;
        if (s.stateCA < 0) s.stateCA = 0;
        if (s.stateAU < 0) s.stateAU = 0;

        // Clears the fields the chosen mode doesn't use. Mode 1 forces a continent of at least 1,
        // and mode 3 keeps the country and state ids but drops the continent.
        switch (s.filterMode) {
            case 2:
                // country only
                s.continent = 0;
                s.stateUS = s.stateCA = s.stateAU = 0;
                break;

            case 1:
                // continent-only
                s.country = "";
                s.stateUS = s.stateCA = s.stateAU = 0;
                if (s.continent <= 0) s.continent = 1;
                break;

            case 3:
                // specific: country + state only
                s.continent = 0;
                break;

            case 0:
            default:
                // no region filter: avoid stale fields
                s.country = "";
                s.stateUS = s.stateCA = s.stateAU = 0;
                s.continent = 0;
                break;
        }

        // locationId is only kept for type 2
        if (s.type != 2) s.locationId = 0L;

        // type 2 without a locationId falls back to type 1
        if (s.type == 2 && s.locationId <= 0L) {
            s.type = 1;
            s.locationId = 0L;
        }
    }

    /**
     * A widget without a slot changes nothing. Otherwise its map entry is removed and saved first,
     * and then the slot's JSON is blanked, which frees the slot for firstFreeSlot.
     */
    public static void removeWidget(Context ctx, int appWidgetId) {
        SlotMap map = loadSlotMap();
        int slot = map.getSlot(appWidgetId);
        if (slot == 0) return;

        map.removeSlot(appWidgetId);
        saveSlotMap(map);

        // clear stored configuration for that slot
        writePref(prefKeyForSlot(slot), "");
    }

    /**
     * Counts the placed AQWidgetProvider instances, skipping excludeId when it is non-zero. With
     * ids {4, 7, 9} and excludeId 7 the count is 2, and excludeId 0 counts all three.
     */
    public static int countWidgets(Context ctx, int excludeId) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx.getApplicationContext());
        ComponentName cn = new ComponentName(ctx, AQWidgetProvider.class);
        int[] ids = mgr.getAppWidgetIds(cn);
        if (ids == null || ids.length == 0) return 0;

        int n = 0;
        for (int id : ids) {
            if (excludeId != 0 && id == excludeId) continue;
            n++;
        }
        return n;
    }

    private static int slotOf(int appWidgetId) {
        return loadSlotMap().getSlot(appWidgetId);
    }

    /**
     * A widget counts as configured once it has a slot, even if that slot's JSON is empty.
     */
    public static boolean isConfigured(Context ctx, int appWidgetId) {
        return slotOf(appWidgetId) != 0;
    }

    // Returns the slot (1..10) of this appWidgetId, assigning a free one if needed.
    private static int allocateSlot(int appWidgetId) {
        SlotMap map = loadSlotMap();

        int current = map.getSlot(appWidgetId);
        if (current >= 1 && current <= 10) return current;

        // When all ten slots are taken, the result is 0 and the map is not saved. The map is
        // written only when a new slot is assigned.
        int free = map.firstFreeSlot(10);
        if (free == 0) return 0;

        map.setSlot(appWidgetId, free);
        saveSlotMap(map);
        return free;
    }

    /**
     * Writes "v" as 1 together with every stored field, with null strings written as "". widgetId
     * is not written, because the slot key identifies the widget. Any JSON error returns "{}".
     */
    private static String toJson(WidgetSettings s) {
        try {
            JSONObject o = new JSONObject();
            o.put("v", 1);

            o.put("type", s.type);
            o.put("name", s.name != null ? s.name : "");
            o.put("showTitle", s.showTitle);

            o.put("minMag", s.minMag);
            o.put("maxNum", s.maxNum);

            o.put("manualLimitEnabled", s.manualLimitEnabled);
            o.put("manualMaxItems", s.manualMaxItems);

            o.put("continent", s.continent);
            o.put("country", s.country != null ? s.country : "");
            o.put("filterMode", s.filterMode);
            o.put("stateUS", s.stateUS);
            o.put("stateCA", s.stateCA);
            o.put("stateAU", s.stateAU);
            o.put("state", s.state != null ? s.state : "");

            o.put("maxAgeSec", s.maxAgeSec);
            o.put("locationId", s.locationId);
            o.put("sorting", s.sorting);

            return o.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * A null argument is ignored. Clamping happens before the slot is allocated, so the stored
     * JSON always holds clamped values. If no slot is free, nothing is written at all.
     */
    public static void saveSettings(Context ctx, WidgetSettings s, long maxAgeMaxSeconds) {
        if (s == null) return;

        clampSettings(s, maxAgeMaxSeconds);

        int slot = allocateSlot(s.widgetId);
        if (slot == 0) {
            // no free slot (max 10 widgets): nothing is saved
            return;
        }

        writePref(prefKeyForSlot(slot), toJson(s));
    }

    /**
     * With no slot, or empty JSON, clamped defaults are returned. Each missing key falls back to
     * the same default as the matching WidgetSettings field, and unparsable JSON leaves every
     * field at its default.
     */
    public static WidgetSettings loadSettings(Context ctx, int appWidgetId, long maxAgeMaxSeconds) {
        WidgetSettings s = new WidgetSettings(appWidgetId);

        int slot = slotOf(appWidgetId);
        if (slot == 0) {
            clampSettings(s, maxAgeMaxSeconds);
            return s; // unconfigured defaults
        }

        String json = readPref(prefKeyForSlot(slot));
        if (json == null || json.isEmpty()) {
            clampSettings(s, maxAgeMaxSeconds);
            return s;
        }

        try {
            JSONObject o = new JSONObject(json);

            s.version = o.optInt("v", 1);

            s.type = o.optInt("type", 0);
            s.name = o.optString("name", "");
            s.showTitle = o.optBoolean("showTitle", true);

            // JSON stores minMag as a double, so it is cast back to float here.
            s.minMag = (float) o.optDouble("minMag", DEFAULT_MIN_MAG);
            s.maxNum = o.optInt("maxNum", 25);

            s.manualLimitEnabled = o.optBoolean("manualLimitEnabled", false);
            s.manualMaxItems = o.optInt("manualMaxItems", 5);

            s.continent = o.optInt("continent", 0);
            s.country = o.optString("country", "");
            s.filterMode = o.optInt("filterMode", 0);
            s.stateUS = o.optInt("stateUS", 0);
            s.stateCA = o.optInt("stateCA", 0);
            s.stateAU = o.optInt("stateAU", 0);
            s.state = o.optString("state", "");

            s.maxAgeSec = o.optLong("maxAgeSec", 24L * 3600L);
            s.locationId = o.optLong("locationId", 0L);
            s.sorting = o.optInt("sorting", 0);
        } catch (Exception ignored) {
            // keep defaults
        }

        clampSettings(s, maxAgeMaxSeconds); // safe even when slot exists
        return s;
    }

    // =========================
    // Prefs I/O (app prefs only)
    // =========================
    private static String prefKeyForSlot(int slot) {
        return PREF_CFG_PREFIX + slot;
    }

    private static SlotMap loadSlotMap() {
        String json = readPref(PREF_SLOT_MAP);
        // A missing or unparsable map reads as empty, which makes every widget look unconfigured
        // and every slot free.
        if (json == null || json.isEmpty()) return new SlotMap(new JSONObject());
        try {
            return new SlotMap(new JSONObject(json));
        } catch (Exception e) {
            return new SlotMap(new JSONObject());
        }
    }

    private static void saveSlotMap(SlotMap map) {
        // A null map is written as "{}".
        writePref(PREF_SLOT_MAP, map != null ? map.serialize() : "{}");
    }

    private static String readPref(String key) {
        return MyApplication.getStringPref(key);
    }

    private static void writePref(String key, String value) {
        // A null value is stored as "", which readers treat the same as a missing entry.
        MyApplication.putStringPref(key, value == null ? "" : value);
    }


    /**
     * A mutable holder whose field initializers are the defaults that loadSettings starts from.
     * widgetId decides which slot the settings are saved to.
     */
    public static final class WidgetSettings {
        public int widgetId;

        public WidgetSettings(int widgetId) {
            this.widgetId = widgetId;
        }

        // --- Stored
        public int version = 1;

        public int type = 0; // 0..2; type 2 needs a locationId
        public String name = "";
        public boolean showTitle = true;

        public int sorting = 0;

        // Manual max items (optional)
        public boolean manualLimitEnabled = false;
        public int manualMaxItems = 5;

        // min magnitude
        public float minMag = DEFAULT_MIN_MAG;

        // DB limit
        public int maxNum = 25;

        // Location
        public int continent = 0;   // 0 none
        public String country = "";
        public int filterMode = 0;     // 0 none, 1 continent, 2 country, 3 country + state

        /**
         * Each country has its own state id. QuakeWidgetFactory uses the one that matches the
         * country in filter mode 3, and clampSettings resets all three outside modes 3 and 2 (mode
         * 2 also clears them).
         */
        public int stateUS = 0;
        public int stateCA = 0;
        public int stateAU = 0;
        /**
         * The free-text state is saved and loaded as given. clampSettings only replaces a null
         * value with "".
         */
        public String state = "";
        public long maxAgeSec = 24L * 3600L;

        /**
         * Kept only when type is 2. A type 2 setting without a positive id is downgraded to type 1
         * by clampSettings.
         */
        public long locationId = 0L;
    }
}
