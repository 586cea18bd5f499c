package app.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.garmetec.garmetec.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The quake alerts shown lately, kept for a week in the "quake_alert_log" preferences as JSON:
 * {"&lt;uid&gt;": {"m": mag, "t": alert time, "s": source id, "q": quake time, "la": lat, "lo": lon}}.
 * Notifications uses it to alert again only on a clear magnitude change, and not at all for the
 * same event arriving under another uid.
 */
public abstract class QuakeAlertLog {

    /** What was alerted for one quake. */
    public static class Entry {
        public double mag;
        /** Time of the alert, epoch seconds. */
        public long time;
        public int sourceId;
    }

    private static final String PREFS = "quake_alert_log";
    private static final String KEY = "log";
    private static final long RETENTION_SECS = 7 * 24 * 3600;

    // Two alerts for quakes this close in time and place are taken as one event.
    private static final long SAME_EVENT_SECS = 90;
    private static final double SAME_EVENT_KM = 100;

    private static SharedPreferences prefs;
    private static JSONObject log = new JSONObject();

    public static synchronized void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY, "");
        try {
            log = json == null || json.isEmpty() ? new JSONObject() : new JSONObject(json);
        } catch (JSONException e) {
            log = new JSONObject();
        }
    }

    /**
     * The last alert for this quake uid, or null when there was none within maxAgeSecs before now
     * (0 or less: within the week the log keeps).
     */
    public static synchronized Entry getEntry(int uid, long nowSecs, int maxAgeSecs) {
        JSONObject e = log.optJSONObject(Integer.toString(uid));
        if (e == null) return null;
        long time = e.optLong("t", 0);
        long maxAge = maxAgeSecs > 0 ? maxAgeSecs : RETENTION_SECS;
        if (nowSecs - time > maxAge) return null;
        Entry entry = new Entry();
        entry.mag = e.optDouble("m", 0);
        entry.time = time;
        entry.sourceId = e.optInt("s", 0);
        return entry;
    }

    /**
     * True when the same event was already alerted under another uid: a logged quake within 90 s
     * and 100 km of this one.
     */
    public static synchronized boolean isBlocked(Quake q, long nowSecs) {
        if (q == null) return false;
        String own = Integer.toString(q.uid);
        Iterator<String> keys = log.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equals(own)) continue;
            JSONObject e = log.optJSONObject(key);
            if (e == null || nowSecs - e.optLong("t", 0) > RETENTION_SECS) continue;
            if (Math.abs(e.optLong("q", 0) - q.time) > SAME_EVENT_SECS) continue;
            double km = AppUtils.calculateDistance(q.lat, q.lon, e.optDouble("la", 0), e.optDouble("lo", 0));
            // The law of cosines gives NaN for the same point by rounding.
            if (Double.isNaN(km) || km <= SAME_EVENT_KM) return true;
        }
        return false;
    }

    /**
     * Logs an alert for this quake at nowSecs and drops entries older than a week.
     */
    public static synchronized void record(Quake q, long nowSecs, int sourceId) {
        if (q == null) return;
        try {
            JSONObject e = new JSONObject();
            e.put("m", q.mag);
            e.put("t", nowSecs);
            e.put("s", sourceId);
            e.put("q", q.time);
            e.put("la", q.lat);
            e.put("lo", q.lon);
            log.put(Integer.toString(q.uid), e);
        } catch (JSONException ex) {
            return;
        }
        List<String> expired = new ArrayList<>();
        Iterator<String> keys = log.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject e = log.optJSONObject(key);
            if (e == null || nowSecs - e.optLong("t", 0) > RETENTION_SECS) expired.add(key);
        }
        for (String key : expired) log.remove(key);
        if (prefs != null) prefs.edit().putString(KEY, log.toString()).apply();
    }
}
