/*
 * Holds process-wide snapshots of volcanoes, felt-quake intensities, tsunami alert levels and
 * quake reports. Each is filled on a background thread that builds a new collection and then swaps
 * the static reference. Volcano loads notify up to two OnRefreshListener slots, and report loads
 * notify one weakly held OnReportsListener, all through posts to the main thread. Also builds SQL
 * WHERE text for quake queries from preferences, the current fix and saved Location2 entries: a
 * great-circle distance test, time and depth limits, and an age-dependent magnitude floor. Also
 * hashes query inputs into a key for caching results.
 */
package app.data;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import app.activity.LocationHelper2;
import app.helpers.DiagnosticReport;

import com.garmetec.garmetec.AppUtils;
import com.garmetec.garmetec.MyApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public abstract class QuakeCache
{
    public static SparseArray pendingById = new SparseArray(150);
    /**
     * Set before the load thread starts, so the age condition alone cannot start another load
     * until an hour has passed.
     */
    public static volatile long lastLoadTime = 0L;
    /**
     * Replaced whole by loadVolcanoesTask after each load; the shown code never edits the
     * published array in place.
     */
    public static volatile SparseArray<Volcano> volcanoesById = new SparseArray<>(3000);
    /**
     * Holds the loaded uids in query order (status descending, then name); the array is trimmed to
     * the number loaded.
     */
    public static volatile int[] volcanoIds = new int[3000];
    public static volatile QuakeReport[] quakeReports = new QuakeReport[0];
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static OnReportsListener reportListener = null;
    /**
     * Maps a quake id to the intensity of the user's own report; 0 from feltIntensity means no
     * report.
     */
    public static volatile SparseIntArray feltIntensities = new SparseIntArray(16);
    public static volatile SparseIntArray tsunamiAlerts = new SparseIntArray(3);
    /**
     * Empty until a load finds alerts; otherwise a "uid IN (...)" clause listing the alerting
     * quake ids.
     */
    public static volatile String tsunamiFilter = "";
    private static OnRefreshListener loadListener = null;
    private static OnRefreshListener loadListenerB = null;
    /**
     * Weak, so a registered listener can be collected; a load that finishes afterwards stores its
     * result and notifies no one.
     */
    private static WeakReference<OnReportsListener> callbackRef;

    /**
     * which 0 clears the first slot and 1 the second; other values do nothing.
     */
    public static void clearListener(int which) {
        if (which == 0) {
            loadListener = null;
        }
        if (which == 1) {
            loadListenerB = null;
        }
    }

    /**
     * A report load still running finds no listener when it finishes and only stores quakeReports.
     */
    public static void clearCallback() {
        callbackRef = null;
    }

    /**
     * The two slots are independent; both are notified after each volcano load.
     */
    public static void setLoadListener(OnRefreshListener listener, int which) {
        if (which == 0) {
            loadListener = listener;
        }
        if (which == 1) {
            loadListenerB = listener;
        }
    }

    public interface OnReportsListener {
        /**
         * first, last and uid are passed through unchanged from loadQuakeReports.
         */
        void onReports(boolean first, boolean last, int uid);
    }

    public static void setReportsCallback(OnReportsListener listener) {
        callbackRef = new WeakReference(listener);
    }

    /**
     * Runs on a new thread and reads up to 1000 quake_reports rows matching where, keeping only
     * those that QuakeReport.isPlausibleFor accepts for their quake. With uid 0, each report's
     * quake is built from parsedById by its quakeId; otherwise every report is checked against the
     * single quake with that uid.
     */
    public static void loadQuakeReports(final String where, final SparseArray parsedById, final boolean first, final boolean last, final int uid) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                QuakeReport[] result;
                List rawList = (List)DbManager.loadList("quake_reports", where, "", 1000, QuakeReport::readQuakeReport);
                if (rawList != null && !rawList.isEmpty()) {
                    ArrayList filtered = new ArrayList(rawList.size());
                    for (int i = 0; i < rawList.size(); ++i) {
                        QuakeReport report = (QuakeReport)rawList.get(i);
                        Quake quake = uid == 0 ? Quake.fromParsed((ParsedQuake)parsedById.get(report.quakeId), true) : Quake.getByUid(uid);
                        // A report whose quake cannot be found is dropped rather than kept
                        // unchecked.
                        if (quake == null || !QuakeReport.isPlausibleFor(report, quake)) continue;
                        filtered.add(report);
                    }
                    result = (QuakeReport[])filtered.toArray(new QuakeReport[filtered.size()]);
                } else {
                    // A null or empty result still publishes an empty array and still notifies the
                    // listener.
                    result = new QuakeReport[]{};
                }
                quakeReports = result;
                OnReportsListener listenerToNotify = null;
                if (callbackRef != null) {
                    // The referent is read once, since it can be collected between two reads.
                    listenerToNotify = (OnReportsListener)callbackRef.get();
                }
                if (listenerToNotify != null) {
                    final OnReportsListener listener = listenerToNotify;
                    // The posted lambda captures the listener strongly, so it stays alive until
                    // the post runs.
                    mainHandler.post(() -> notifyListener(listener, first, last, uid));
                }
            }

            // Catches every Throwable, so a failing listener does not throw out of the main
            // looper.
            private static void notifyListener(OnReportsListener listener, boolean first, boolean last, int uid) {
                try {
                    listener.onReports(first, last, uid);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Each call starts its own thread; overlapping runs publish whichever finishes last.
     */
    public static void loadFeltQuakes() {
        new Thread(() -> QuakeCache.loadFeltQuakesTask()).start();
    }

    public static void loadTsunamiAlerts() {
        new Thread(() -> QuakeCache.loadTsunamiTask()).start();
    }

    public static void refreshVolcanoes() {
        // Any one condition forces a reload: MyApplication.dataChanged set, fewer than 2400 volcanoes
        // cached, no load yet, or the last start over 3600000 ms (one hour) ago.
        if (MyApplication.dataChanged || volcanoesById.size() < 2400 || lastLoadTime == 0L || System.currentTimeMillis() - lastLoadTime > 3600000L) {
            // Stamped before the thread starts, not when it finishes, so an immediate second call
            // is not triggered again by the age test.
            lastLoadTime = System.currentTimeMillis();
            new Thread(() -> QuakeCache.loadVolcanoesTask()).start();
        }
    }

    /**
     * Appends the age and depth limits. Example: at 1,000,000 s epoch time with maxAge 3600 it
     * appends " AND time>996400". Depth is skipped when maxDepth is at most 1.0 or for volcanoId
     * -2. The "depthAsMax" preference decides whether maxDepth is an upper or a lower bound.
     */
    private static void appendTimeAndDepth(StringBuilder sb, long volcanoId, int maxAge, double maxDepth) {
        if (maxAge > 0) {
            int dbMinSec = (int)(System.currentTimeMillis() / 1000L);
            sb.append(" AND time>").append(dbMinSec - maxAge);
        }
        if (maxDepth > 1.0 && volcanoId != -2L) {
            if (MyApplication.getBoolPref("depthAsMax")) {
                sb.append(" AND d<=").append(maxDepth);
            } else {
                sb.append(" AND d>=").append(maxDepth);
            }
        }
    }

    // Great-circle test (spherical law of cosines) against the precomputed trig columns.
    public static String distanceClause(double centerLat, double centerLon, double maxDistKm) {
        double coslat = Math.cos(Math.toRadians(centerLat));
        double sinlat = Math.sin(Math.toRadians(centerLat));
        double coslng = Math.cos(Math.toRadians(centerLon));
        double sinlng = Math.sin(Math.toRadians(centerLon));
        // Converts km to a central angle and takes its cosine; a row passes when its own cosine is
        // larger, that is when it lies closer. Example: 100 km gives cos(0.015696) ≈ 0.999877.
        double radDist = Math.cos(maxDistKm / 6371.0);
        // The left side expands cos(lon1 - lon2) as coslng*coslon + sinlng*sinlon, so only the
        // stored sin and cos columns are needed per row.
        return String.format("(%1$s * %2$s * (%3$s * %4$s + %5$s * %6$s) + %7$s * %8$s) > %9$s", coslat, "coslat", coslng, "coslon", sinlng, "sinlon", sinlat, "sinlat", radDist);
    }

    // FNV-1a style hash over all query inputs; the time bucket lets keys expire.
    public static long computeCacheKey(boolean isVolcano, boolean useUtcDay, boolean take, boolean detailedForToday, long selectedLocationId, int maxAgeParam, int minMag, int maxDepth, int minIntensity, int maxIntensity, boolean mergeNearby, double refLat, double refLng, boolean depthAsMax, boolean capitals, double refRadiusKm, Location2 loc, Location2[] systems) {
        long h = 0x14650FB0739D0383L;
        h = (h ^ (useUtcDay ? 1L : 0L)) * 0x100000001B3L;
        h = (h ^ (take ? 1L : 0L)) * 0x100000001B3L;
        h = (h ^ (detailedForToday ? 1L : 0L)) * 0x100000001B3L;
        h = (h ^ selectedLocationId) * 0x100000001B3L;
        // Age, magnitude, depth and minimum intensity only feed the key when useUtcDay is set.
        if (useUtcDay) {
            h = ((h ^ (long)maxAgeParam) * 0x100000001B3L ^ (long)minMag) * 0x100000001B3L;
            h = ((h ^ (long)maxDepth) * 0x100000001B3L ^ (long)minIntensity) * 0x100000001B3L;
        }
        h = (h ^ (long)maxIntensity) * 0x100000001B3L;
        h = (h ^ (mergeNearby ? 1L : 0L)) * 0x100000001B3L;
        // Time bucket: 4 s for volcanoes, otherwise one day with useUtcDay or 2 minutes without,
        // so the key changes when the bucket rolls over. Example: the 2-minute bucket is 1 at
        // 239999 ms and 2 at 240000 ms.
        h = (h ^ (isVolcano ? System.currentTimeMillis() / 4000L : System.currentTimeMillis() / (long)(useUtcDay ? 86400000 : 120000))) * 0x100000001B3L;
        // Reference coordinates are rounded to one decimal, so smaller moves keep the same key.
        h = (h ^ Math.round(refLat * 10.0)) * 0x100000001B3L;
        h = (h ^ Math.round(refLng * 10.0)) * 0x100000001B3L;
        h = (h ^ (depthAsMax ? 1L : 0L)) * 0x100000001B3L;
        h = (h ^ (capitals ? 1L : 0L)) * 0x100000001B3L;
        h = h ^ Math.round(refRadiusKm);
        h = h * 0x100000001B3L;
        if (loc != null) {
            h = (h ^ loc.rowId) * 0x100000001B3L;
            h = (h ^ Math.round(loc.effectiveMinMagList() * 10.0)) * 0x100000001B3L;
            // The location's distance enters in the units chosen by mergeNearby, the same flag
            // hashed above.
            h = (h ^ Math.round(loc.maxDistInUnits(mergeNearby))) * 0x100000001B3L;
        } else {
            h = h * 0x100000001B3L;
        }
        if (systems != null) {
            h = (h ^ (long)systems.length) * 0x100000001B3L;
            for (Location2 s : systems) {
                // Only the count and row ids of systems enter the key, not their other settings.
                h = (h ^ s.rowId) * 0x100000001B3L;
            }
        } else {
            h = h * 0x100000001B3L;
        }
        // With capitals, the current fix rounded to two decimals enters the key; it is skipped
        // when both coordinates are exactly 0.0.
        if (capitals) {
            double curLat = LocationHelper2.getLatitude();
            double curLon = LocationHelper2.getLongitude();
            if (curLat != 0.0 || curLon != 0.0) {
                h = (h ^ Math.round(curLat * 100.0)) * 0x100000001B3L;
                h = (h ^ Math.round(curLon * 100.0)) * 0x100000001B3L;
            }
        }
        return h;
    }

    /**
     * Builds an OR of conditions. With "useMainList" it adds a world floor from
     * "defaultMinMagWorld". With "showLocalQuakes" and a fix it adds a circle around the current
     * position, and it adds one circle per saved location. Without timeRange every floor first
     * goes through adjustMinMag with maxAge.
     */
    private static String buildQuakeFilter(boolean timeRange, int maxAge) {
        ArrayList sl = new ArrayList();
        boolean useList = MyApplication.getBoolPref("useMainList");
        boolean showLocalQ = MyApplication.getBoolPref("showLocalQuakes");
        double listMaxDist = 5.0;
        if (useList) {
            listMaxDist = MyApplication.getDoublePref("defaultMinMagWorld");
            if (!timeRange) {
                listMaxDist = QuakeCache.adjustMinMag(maxAge, listMaxDist);
            }
            sl.add("(mag>=" + listMaxDist + ")");
        }
        if (showLocalQ && LocationHelper2.hasGoogleFix) {
            double minMag = MyApplication.getDoublePref("minMagLoc");
            // The preference distance is converted to km when miles are set, because
            // distanceClause expects km.
            double maxDist = MyApplication.getIntPref("maxDistance");
            if (MyApplication.getBoolPref("unitsMiles")) {
                maxDist *= 1.609344;
            }
            boolean beforeLastWeek = timeRange;
            if (!beforeLastWeek) {
                minMag = QuakeCache.adjustMinMag(maxAge, minMag);
            }
            String distCond = QuakeCache.distanceClause(LocationHelper2.getLatitude(), LocationHelper2.getLongitude(), maxDist);
            sl.add("(mag>=" + minMag + " AND (" + distCond + "))");
        }
        boolean miles = MyApplication.getBoolPref("unitsMiles");
        for (Location2 loc : Location2.loadAll()) {
            if (loc == null) continue;
            double minMag = loc.effectiveMinMagList();
            boolean beforeLastWeek = timeRange;
            if (!beforeLastWeek) {
                minMag = QuakeCache.adjustMinMag(maxAge, minMag);
            }
            double maxDist = loc.maxDistInUnits(miles);
            String distCond = QuakeCache.distanceClause(loc.lat, loc.lon, maxDist);
            sl.add("(mag>=" + minMag + " AND (" + distCond + "))");
        }
        // On this path listMaxDist is still 5.0, so this adds mag>=5.0; either branch ensures sl
        // is never empty.
        if (!useList) {
            sl.add("(mag>=" + Math.max(5.0, listMaxDist) + ")");
        }
        // Example: a world floor of 4.5 and one saved location give "((mag>=4.5) OR (mag>=2.0 AND
        // (...)))".
        return "(" + QuakeCache.joinOr(sl) + ")";
    }

    public static int maxAge() {
        // The "showingLastYear" preference overrides the "maxAge" preference with a fixed 31622400
        // seconds.
        if (MyApplication.getBoolPrefWithDefault("showingLastYear", false)) {
            return 31622400;
        }
        return MyApplication.getIntPref("maxAge");
    }

    public static int feltIntensity(int internalId) {
        return feltIntensities.get(internalId, 0);
    }

    /**
     * timeRange gives 0.5 for any id. Ids 0, -3 and -2 use the world floor, -1 the local floor,
     * and positive ids the saved location's list floor. Any other id, or a missing location, gives
     * 1.0.
     */
    public static double minMagnitude(long volcanoId, boolean timeRange) {
        if (timeRange) {
            return 0.5;
        }
        if (volcanoId == 0L || volcanoId == -3L || volcanoId == -2L) {
            return MyApplication.getDoublePref("defaultMinMagWorld");
        }
        if (volcanoId == -1L) {
            return MyApplication.getDoublePref("minMagLoc");
        }
        if (volcanoId > 0L) {
            Location2 loc = Location2.loadById(volcanoId);
            if (loc == null) {
                return 1.0;
            }
            return loc.effectiveMinMagList();
        }
        return 1.0;
    }

    /**
     * Returns an AND fragment or an empty string. Types 2 and 3 filter by country unless it is
     * unknown, with single quotes doubled inside the SQL literal. Type 3 also adds the state when
     * stateId > 0, and type 1 filters by continent when continentId > 0.
     */
    public static String regionClause(int regionType, int continentId, String country, int stateId) {
        String sql = "";
        if (regionType == 2 || regionType == 3) {
            boolean validCountry = !AppUtils.isUnknownCountry(country);
            if (validCountry) {
                sql = sql + " AND country='" + String.valueOf(country).replace("'", "''") + "'";
                if (regionType == 3 && stateId > 0) {
                    sql = sql + " AND state=" + stateId;
                }
            }
        } else if (regionType == 1 && continentId > 0) {
            sql = sql + " AND continent=" + continentId;
        }
        return sql;
    }

    /**
     * Returns the half-open range [start, end) in UTC epoch seconds: a whole year for periodType
     * 2, a month for 1 (month is 1-based), and one day otherwise.
     */
    public static int[] yearRangeSeconds(int periodType, int year, int month, int day) {
        long t1;
        long startTime;
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        if (periodType == 2) {
            c.set(year, 0, 1, 0, 0);
            startTime = c.getTime().getTime() / 1000L;
            c.set(year + 1, 0, 1, 0, 0);
            t1 = c.getTime().getTime() / 1000L;
        } else if (periodType == 1) {
            c.set(year, month - 1, 1, 0, 0);
            startTime = c.getTime().getTime() / 1000L;
            // Calendar months are 0-based, so passing month itself gives the first of the next
            // month; month 12 rolls over into January of the next year.
            c.set(year, month, 1, 0, 0);
            t1 = c.getTime().getTime() / 1000L;
        } else {
            c.set(year, month - 1, day, 0, 0);
            startTime = c.getTime().getTime() / 1000L;
            t1 = startTime + 86400L;
        }
        return new int[]{(int)startTime, (int)t1};
    }

    /**
     * An empty list yields an empty string.
     */
    private static String joinOr(List<String> items) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < items.size(); ++i) {
            if (i > 0) {
                result.append(" OR ");
            }
            result.append(items.get(i));
        }
        return result.toString();
    }

    /**
     * Maps each non-deleted own report with a quake id to its intensity; for a duplicate quake id
     * the last row wins. After an error the partly filled map is still published.
     */
    private static void loadFeltQuakesTask() {
        SparseIntArray map = new SparseIntArray(4);
        Cursor c = null;
        try {
            c = DbManager.safeSelect("quakeid,intensity", "own_reports", "quakeid!=0 AND deleted=0", null, 0, 0, false);
            if (c != null) {
                int iIntensity = c.getColumnIndexOrThrow("intensity");
                int iQuakeId = c.getColumnIndexOrThrow("quakeid");
                while (c.moveToNext()) {
                    int intensity = c.getInt(iIntensity);
                    int quakeId = c.getInt(iQuakeId);
                    map.put(quakeId, intensity);
                }
            }
        } catch (Exception ex) {
            Log.e("TEST", "error in mapping felt quakes", ex);
        } finally {
            DbManager.closeCursor(c);
        }
        feltIntensities = map;
    }

    private static void loadTsunamiTask() {
        SparseIntArray map = new SparseIntArray(4);
        String filter = "";
        Cursor c = null;
        try {
            c = DbManager.safeSelect("quakeid,alert_level", "tsunami_alerts", "quakeid!=0 AND deleted=0 AND alert_level>0", "", 0, 0, false);
            if (c != null) {
                int iAlert = c.getColumnIndexOrThrow("alert_level");
                int iQuake = c.getColumnIndexOrThrow("quakeid");
                while (c.moveToNext()) {
                    int alertLevel = c.getInt(iAlert);
                    int quakeId = c.getInt(iQuake);
                    Quake q = Quake.getByUid(quakeId);
                    // Alerts whose quake is not found by uid are left out of both the map and the
                    // filter.
                    if (q == null) continue;
                    map.put(quakeId, alertLevel);
                }
            }
            if (map.size() > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("uid").append(" IN (");
                // SparseIntArray keeps its keys sorted, so the IN list is in ascending uid order.
                for (int i = 0; i < map.size(); ++i) {
                    if (i > 0) {
                        sb.append(',');
                    }
                    sb.append(map.keyAt(i));
                }
                sb.append(')');
                filter = sb.toString();
            }
        } catch (Exception ex) {
            DiagnosticReport.log("error mapping tsunamis to quakes " + ex);
        } finally {
            DbManager.closeCursor(c);
        }
        // Published even after an error, with whatever the map held by then.
        tsunamiAlerts = map;
        tsunamiFilter = filter;
    }

    private static void notifyLoadListener(OnRefreshListener listener) {
        try {
            listener.onRefresh();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static void notifyLoadListenerB(OnRefreshListener listener) {
        try {
            listener.onRefresh();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Reads at most 3000 volcanoes ordered by status, then name. It swaps them in and clears
     * MyApplication.dataChanged in the finally block, then posts both refresh listeners.
     */
    private static void loadVolcanoesTask() {
        Cursor c = DbManager.safeSelect("*", "volcanoes", "", "status DESC, name COLLATE NOCASE ASC", 0, 0, false);
        if (c == null) {
            // A null cursor returns before the finally block, so MyApplication.dataChanged stays as it was
            // and no listener is notified.
            return;
        }
        int capacity = 3000;
        SparseArray map = new SparseArray(capacity);
        // The count is capped at the capacity and at the cursor size; for example, 3200 rows fill
        // only the first 3000 slots.
        int count = Math.min(capacity, Math.max(0, c.getCount()));
        int[] ids = new int[count];
        int filled = 0;
        try {
            while (c.moveToNext() && filled < count) {
                Volcano v = Volcano.fromCursor(c);
                // A row that Volcano.fromCursor rejects uses no slot, so filled can end below
                // count.
                if (v == null) continue;
                map.put(v.uid, v);
                ids[filled++] = v.uid;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DbManager.closeCursor(c);
        	 MyApplication.dataChanged = false;
        }
        // Example: 2500 rows with 10 rejected leave filled at 2490, and ids is cut to 2490
        // entries.
        if (filled < count) {
            ids = Arrays.copyOf(ids, filled);
        }
        volcanoesById = map;
        volcanoIds = ids;
        // Both slots are read once after the swap, so a listener cleared after this point still
        // receives this notification.
        final OnRefreshListener listener = loadListener;
        final OnRefreshListener listenerB = loadListenerB;
        if (listener != null) {
            mainHandler.post(() -> QuakeCache.notifyLoadListener(listener));
        }
        if (listenerB != null) {
            mainHandler.post(() -> QuakeCache.notifyLoadListenerB(listenerB));
        }
    }

    public static String buildQuery(long volcanoId, boolean timeRange, boolean beforeLastWeek) {
        // Normal mode: showZeros is false, so the period arguments are never used.
        return QuakeCache.buildQueryFull(volcanoId, timeRange, beforeLastWeek, false, 0, 0, 0, 0);
    }

    /**
     * volcanoId picks the filter: 0 is the world floor, and -4 (or -3 with showZeros) is the
     * shown-floor preference. -3 is the combined filter, -2 is the world floor within volcanodist
     * (0, 75), -1 is around the current fix, and positive ids are a saved Location2. With
     * showZeros the base is a UTC period window from timeClause, and the adjusted minMag floors
     * are not added.
     */
    public static String buildQueryFull(long volcanoId, boolean timeRange, boolean beforeLastWeek, boolean showZeros, int periodType, int year, int month, int day) {
        StringBuilder sb = showZeros ? QuakeCache.timeClause(volcanoId, periodType, year, month, day) : new StringBuilder("parentid=0 AND deleted<1");
        boolean miles = MyApplication.getBoolPref("unitsMiles");
        int maxAge = QuakeCache.maxAge();
        double minMagLimit = 5.0;
        // minMagLimit is the floor for quakes outside the circle: 5.0 by default and 5.7 for a
        // maxAge of at least 604800 in normal mode. With showZeros it is 6.0 for a month period
        // and 7.0 for a year period.
        if (maxAge >= 604800 && !showZeros) {
            minMagLimit = 5.7;
        } else if (showZeros && periodType == 1) {
            minMagLimit = 6.0;
        } else if (showZeros && periodType == 2) {
            minMagLimit = 7.0;
        }
        // The preference depth plus 0.1 is converted to km when miles are set; for example, 10
        // gives 10.1 * 1.609344 ≈ 16.25.
        double maxDepth = MyApplication.getIntPref("maxDepth") + 0.1;
        if (miles) {
            maxDepth *= 1.609344;
        }
        double worldMin = MyApplication.getDoublePref("defaultMinMagWorld");
        // cat is -1 for negative ids, 0 for the world view and 1 for saved locations.
        int cat = volcanoId < 0L ? -1 : (volcanoId == 0L ? 0 : 1);
        if (cat == 0) {
            double minMag = worldMin;
            if (!showZeros) {
                minMag = QuakeCache.adjustMinMag(maxAge, minMag);
                sb.append(" AND mag>=").append(minMag);
            }
        } else if (volcanoId == -4L || showZeros && volcanoId == -3L) {
            double minMag = MyApplication.getMinMagShown();
            if (!showZeros) {
                minMag = QuakeCache.adjustMinMag(maxAge, minMag);
                sb.append(" AND mag>=").append(minMag);
            }
        } else if (volcanoId == -3L) {
            String qf = QuakeCache.buildQuakeFilter(showZeros, maxAge);
            sb.append(" AND ").append(qf);
        } else if (volcanoId == -2L) {
            double minMag = MyApplication.getDoublePref("defaultMinMagWorld");
            if (!showZeros) {
                minMag = QuakeCache.adjustMinMag(maxAge, minMag);
                sb.append(" AND mag>=").append(minMag);
            }
            sb.append(" AND ").append("volcanodist").append(">0 AND ").append("volcanodist").append("<75");
        } else if (volcanoId == -1L) {
            double minMag = MyApplication.getDoublePref("minMagLoc");
            double maxDist = MyApplication.getIntPref("maxDistance");
            if (MyApplication.getBoolPref("unitsMiles")) {
                maxDist *= 1.609344;
            }
            double latitude = LocationHelper2.getLatitude();
            double longitude = LocationHelper2.getLongitude();
            String distCond = QuakeCache.distanceClause(latitude, longitude, maxDist);
            String query = "(" + distCond + ")";
            String negateQuery = "NOT " + query;
            // singleQuery keeps the outside floor at worldMin instead of raising it to at least
            // minMagLimit.
            boolean singleQuery = beforeLastWeek;
            if (!showZeros) {
                minMag = QuakeCache.adjustMinMag(maxAge, minMag);
                if (timeRange) {
                    if (!singleQuery) {
                        minMagLimit = Math.max(minMagLimit, worldMin);
                        worldMin = minMagLimit;
                    }
                    // Example: minMag 2.0, worldMin 4.5 and a maxAge below 600000, without
                    // singleQuery. Inside the circle mag>=2.0 matches; outside, max(5.0, 4.5)
                    // gives mag>=5.0.
                    sb.append(" AND ((").append(query).append(" AND mag>=").append(minMag).append(") OR (").append(negateQuery).append(" AND mag>=").append(worldMin).append("))");
                } else {
                    // Without timeRange only quakes inside the circle at or above minMag match.
                    sb.append(" AND mag>=").append(minMag).append(" AND (").append(distCond).append(")");
                }
            } else if (timeRange && !singleQuery) {
                // showZeros with timeRange: any magnitude inside the circle, otherwise
                // mag>=minMagLimit; with singleQuery as well, no condition is added.
                sb.append(" AND ((").append(query).append(") OR mag>=").append(minMagLimit).append(")");
            } else if (!timeRange) {
                sb.append(" AND (").append(distCond).append(")");
            }
        } else if (cat > 0) {
            Location2 loc = Location2.loadById(volcanoId);
            if (loc == null) {
                // An unknown location id returns a clause that matches no rows, skipping the time
                // and depth limits.
                return "1=0";
            }
            double minMag = loc.effectiveMinMagList();
            double maxDist = loc.maxDistInUnits(miles);
            String distCond = QuakeCache.distanceClause(loc.lat, loc.lon, maxDist);
            String query = "(" + distCond + ")";
            String negateQuery = "NOT " + query;
            boolean singleQuery = beforeLastWeek;
            if (!showZeros) {
                minMag = QuakeCache.adjustMinMag(maxAge, minMag);
                if (timeRange) {
                    if (!singleQuery) {
                        minMagLimit = Math.max(minMagLimit, worldMin);
                        worldMin = minMagLimit;
                    }
                    sb.append(" AND ((").append(query).append(" AND mag>=").append(minMag).append(") OR (").append(negateQuery).append(" AND mag>=").append(worldMin).append("))");
                } else {
                    sb.append(" AND mag>=").append(minMag).append(" AND (").append(distCond).append(")");
                }
            } else if (timeRange && !singleQuery) {
                sb.append(" AND ((").append(query).append(") OR mag>=").append(minMagLimit).append(")");
            } else if (!timeRange) {
                sb.append(" AND (").append(distCond).append(")");
            }
        }
        if (!showZeros) {
            // Only in normal mode; with showZeros the period window from timeClause already bounds
            // time.
            QuakeCache.appendTimeAndDepth(sb, volcanoId, maxAge, maxDepth);
        }
        // Felt quakes above 2.6 with intensity over 0.9 are OR-ed in only for the world, combined
        // and local views.
        if (!showZeros && MyApplication.getBoolPref("showAlwaysFeltQuakes") && (volcanoId == -3L || cat == 0 || volcanoId == -1L)) {
            return "((" + sb + ") OR (mag>2.6 AND intensity>0.9))";
        }
        return sb.toString();
    }

    /**
     * Uses the same period arithmetic as yearRangeSeconds, written as "time<end AND time>=start";
     * this base has no deleted condition.
     */
    private static StringBuilder timeClause(long volcanoId, int periodType, int year, int month, int day) {
        StringBuilder sb = new StringBuilder("parentid=0");
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        long t1;
        long startTime;
        if (periodType == 2) {
            c.set(year, 0, 1, 0, 0);
            startTime = c.getTime().getTime() / 1000L;
            c.set(year + 1, 0, 1, 0, 0);
            t1 = c.getTime().getTime() / 1000L;
        } else if (periodType == 1) {
            c.set(year, month - 1, 1, 0, 0);
            startTime = c.getTime().getTime() / 1000L;
            c.set(year, month, 1, 0, 0);
            t1 = c.getTime().getTime() / 1000L;
        } else {
            c.set(year, month - 1, day, 0, 0);
            startTime = c.getTime().getTime() / 1000L;
            t1 = startTime + 86400L;
        }
        return sb.append(" AND time<" + t1 + " AND time>=" + startTime);
    }

    /**
     * Order matters: the first limit applies to every user, entitled or not, and the second only
     * to users who are not entitled.
     */
    public static double adjustMinMag(int maxAge, double baseMag) {
        // Example: base 2.0 gives 5.0 for maxAge 9000000. For maxAge 700000 it gives 3.0 unless
        // MyApplication.isEntitled() holds, in which case 2.0 is kept.
        if (maxAge >= 8640000) {
            return Math.max(5.0, baseMag);
        }
        if (MyApplication.isEntitled()) {
            return baseMag;
        }
        if (maxAge >= 600000) {
            return Math.max(3.0, baseMag);
        }
        return baseMag;
    }

    public static interface OnRefreshListener {
        void onRefresh();
    }
}
