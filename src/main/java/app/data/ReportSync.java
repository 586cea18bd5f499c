package app.data;

import com.garmetec.garmetec.MyApplication;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Sync state of the downloaded quake and felt-report data, and the quake feed address built from
 * it (see SyncState for what is stored).
 * <p>
 * Feed address: https://www.datafeed.example/app/data/getQuakes.php?minMag=M&amp;maxAge=S[&amp;range=R]
 * with M the whole minimum magnitude, S the seconds of quakes wanted and R the seconds of changes
 * wanted. Without range the feed is a full window: its header then carries window = range = S,
 * which lets Quake.syncFeed drop rows missing from it.
 */
public abstract class ReportSync {

    private static final String FEED_URL = "https://www.datafeed.example/app/data/getQuakes.php";
    private static final String KEY_SYNCED = "feedSynced";

    // Change spans the server offers, in seconds: 15 min, 1 h, 2 h, 4 h, 1 d, 4 d, 14 d.
    private static final int[] RANGES = {900, 3600, 7200, 14400, 86400, 345600, 1209600};

    // Overlap added to the time since the last download, so no change falls between two feeds.
    private static final int OVERLAP_SECS = 30;

    /**
     * With false, the stored quake and felt-report data no longer match the database (its tables
     * were emptied or rebuilt): the feed state is forgotten and both are downloaded in full next
     * time. True is set after a feed was applied.
     */
    public static void setSynced(boolean synced) {
        if (!synced) {
            SyncState.clear();
            // BackgroundWorker picks the full felt-report file when the last download is old.
            MyApplication.putLongPref("lastEQReportDownload", 0L);
        }
        MyApplication.putBooleanPref(KEY_SYNCED, synced);
    }

    private static boolean isSynced() {
        return MyApplication.getBoolPrefWithDefault(KEY_SYNCED, false);
    }

    /**
     * Generation time (epoch seconds) of the newest stored feed that covers quakes down to minMag
     * over at least maxAge seconds; 0 when there is none.
     */
    public static long computeDataAge(int minMag, int maxAge) {
        if (!isSynced()) return 0;
        JSONObject state = SyncState.readState();
        long newest = 0;
        Iterator<String> keys = state.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject entry = state.optJSONObject(key);
            if (entry == null) continue;
            int entryMinMag;
            try {
                entryMinMag = Integer.parseInt(key);
            } catch (NumberFormatException e) {
                continue;
            }
            // A feed fetched with a higher minimum misses the smaller quakes shown.
            if (entryMinMag > minMag) continue;
            if (maxAge > 0 && entry.optInt("w", 0) < maxAge) continue;
            newest = Math.max(newest, entry.optLong("g", 0));
        }
        return newest;
    }

    /**
     * Address of the quake feed for quakes of at least minMag over the last maxAge seconds.
     *
     * @param incremental when true, only the changes since the last download of the same feed
     *                    are asked for, as long as the stored state allows it; otherwise the
     *                    full window
     */
    public static String buildQuakesUrl(double minMag, int maxAge, boolean incremental) {
        int mag = (int) Math.floor(minMag);
        int range = 0;
        if (incremental) {
            range = changeRange(mag, maxAge);
        }
        StringBuilder url = new StringBuilder(FEED_URL);
        url.append("?minMag=").append(mag);
        url.append("&maxAge=").append(maxAge);
        if (range > 0) {
            url.append("&range=").append(range);
        }
        return url.toString();
    }

    /**
     * The smallest offered change span that reaches back to the last download of this feed, or 0
     * when a full window is needed: nothing synced, a full refresh requested or due, no stored
     * feed for this magnitude and window, or the last one older than the window.
     */
    private static int changeRange(int mag, int maxAge) {
        if (!isSynced() || SyncState.isFullRefreshRequested()) return 0;
        long nowMillis = System.currentTimeMillis();
        if (!SyncState.isFullRefreshCurrent(nowMillis)) return 0;
        JSONObject entry = SyncState.readState().optJSONObject(Integer.toString(mag));
        if (entry == null || entry.optInt("w", 0) < maxAge) return 0;
        long generated = entry.optLong("g", 0);
        if (generated <= 0) return 0;
        long since = nowMillis / 1000L - generated + OVERLAP_SECS;
        if (since < 0) since = 0;
        if (since >= maxAge) return 0;
        for (int r : RANGES) {
            if (since <= r) {
                return r < maxAge ? r : 0;
            }
        }
        return 0;
    }
}
