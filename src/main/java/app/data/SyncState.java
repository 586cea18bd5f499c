package app.data;

import com.garmetec.garmetec.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the app knows about its last quake feed downloads, kept in the main preferences.
 * <p>
 * "feedSyncState" holds one entry per minimum magnitude the feed was fetched with:
 * {"&lt;minMag&gt;": {"w": window, "g": generated, "r": range}}, where window is the time span of
 * quakes the feed covered (header line 2, seconds), generated its generation time (header line 1,
 * epoch seconds) and range the span of changes it carried (header line 3, seconds).
 * "feedFullRefresh" asks for the next download to be a full window; "feedFullRefreshAt" and
 * "feedFullRefreshRange" record the last full window that was applied.
 */
public abstract class SyncState {

    static final String KEY_STATE = "feedSyncState";
    static final String KEY_FULL_REQUESTED = "feedFullRefresh";
    static final String KEY_FULL_AT = "feedFullRefreshAt";
    static final String KEY_FULL_RANGE = "feedFullRefreshRange";

    /**
     * Makes the next feed download fetch the full window instead of only the changes.
     */
    public static synchronized void requestFullRefresh(boolean requested) {
        MyApplication.putBooleanPref(KEY_FULL_REQUESTED, requested);
    }

    /**
     * Records that a full window of range seconds has just been applied, so rows missing from the
     * feed were removed. Clears a pending full-refresh request.
     */
    public static synchronized void markRefreshed(int range) {
        MyApplication.putBooleanPref(KEY_FULL_REQUESTED, false);
        MyApplication.putLongPref(KEY_FULL_AT, System.currentTimeMillis());
        MyApplication.putIntPref(KEY_FULL_RANGE, range);
    }

    /**
     * Stores the header of a feed that was parsed without error.
     *
     * @param minMag    minimum magnitude the feed was requested with
     * @param window    seconds of quakes the feed covers
     * @param generated generation time of the feed, epoch seconds
     * @param range     seconds of changes the feed carries
     */
    public static synchronized void saveLastSync(int minMag, int window, long generated, int range) {
        JSONObject state = readState();
        try {
            JSONObject entry = new JSONObject();
            entry.put("w", window);
            entry.put("g", generated);
            entry.put("r", range);
            state.put(Integer.toString(minMag), entry);
        } catch (JSONException e) {
            return;
        }
        MyApplication.putStringPref(KEY_STATE, state.toString());
        ReportSync.setSynced(true);
    }

    /**
     * The stored entries; empty when nothing is stored or the text does not parse.
     */
    static JSONObject readState() {
        String json = MyApplication.getStringPref(KEY_STATE);
        if (json == null || json.isEmpty()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * True until the first full window has been applied, and whenever one was requested since.
     */
    static boolean isFullRefreshRequested() {
        return MyApplication.getBoolPrefWithDefault(KEY_FULL_REQUESTED, true);
    }

    /**
     * True while the last full window is younger than the span it covered.
     */
    static boolean isFullRefreshCurrent(long nowMillis) {
        long at = MyApplication.getLongPref(KEY_FULL_AT);
        int range = MyApplication.getIntPref(KEY_FULL_RANGE);
        return at > 0 && range > 0 && nowMillis - at < range * 1000L;
    }

    /**
     * Forgets every stored feed, so the next download fetches full windows.
     */
    static synchronized void clear() {
        MyApplication.removePref(KEY_STATE);
        MyApplication.removePref(KEY_FULL_AT);
        MyApplication.removePref(KEY_FULL_RANGE);
        MyApplication.putBooleanPref(KEY_FULL_REQUESTED, true);
    }
}
