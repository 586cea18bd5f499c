package app.data;

import static app.data.Columns.*;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.helpers.DiagnosticReport;
import app.helpers.LanguageCodes;

import org.json.JSONObject;

/**
 * A tsunami alert, one row of the tsunami_alerts table. Alerts come from the tsunami feed
 * (BackgroundWorkerTsunami) and from tsunami pushes (Notifications.parseTsunamiPush).
 * <p>
 * Alert JSON keys read by upsert (snake_case spellings are accepted too): uid (required, &gt;0),
 * alertLevel, status, type, msgType, quakeId, volcanoId, deleted, src, extId, title, summary,
 * affected_area, pubDate, expiry (epoch seconds), tstamp (last change, epoch seconds), url and
 * translations {"&lt;lang&gt;": {brief_title, short_summary, affected_area}}.
 */
public class FeedItem {
    /** Follow key of the list: the external id, else the uid. */
    public String id;
    public int uid;
    public int quakeId;
    public int alertLevel;
    public int status;
    /** Last change, epoch seconds (column tstamp). */
    public long updateTime;
    /** Publication time, epoch seconds (column pubdate). */
    public long timestamp;
    public long expiry;
    public String title;
    /** Affected area. */
    public String subtitle;
    /** Summary. */
    public String detail;
    /** Full message text, shown when the row is expanded. */
    public String description;
    public String url;

    public static FeedItem fromCursor(Cursor c) {
        if (c == null) return null;
        FeedItem f = new FeedItem();
        f.uid = intCol(c, "uid");
        f.quakeId = intCol(c, "quakeid");
        f.alertLevel = intCol(c, "alert_level");
        f.status = intCol(c, "status");
        f.updateTime = longCol(c, "tstamp");
        f.timestamp = longCol(c, "pubdate");
        f.expiry = longCol(c, "expiry");
        f.title = textCol(c, "title");
        f.subtitle = textCol(c, "affected_area");
        f.detail = textCol(c, "summary");
        f.description = textCol(c, "raw_message");
        f.url = textCol(c, "url");
        String extId = textCol(c, "ext_id");
        f.id = extId.isEmpty() ? Integer.toString(f.uid) : extId;
        return f;
    }

    /**
     * The strongest, newest live alert linked to the quake with this uid, or null.
     */
    public static FeedItem forUid(int quakeUid) {
        SQLiteDatabase db = DbManager.getInstance().openDatabase("tsunami");
        if (db == null) return null;
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT * FROM tsunami_alerts WHERE quakeid=? AND deleted=0"
                    + " ORDER BY alert_level DESC, pubdate DESC LIMIT 1", new String[]{Integer.toString(quakeUid)});
            return c.moveToFirst() ? fromCursor(c) : null;
        } catch (Exception e) {
            DiagnosticReport.log("tsunami alert for quake " + quakeUid + " failed " + e);
            return null;
        } finally {
            if (c != null) c.close();
            DbManager.getInstance().releaseDatabase("tsunami");
        }
    }

    /**
     * The status of the tsunami screen: the highest alert level of the live alerts that have not
     * expired, 0 when there are none.
     */
    public static int count() {
        SQLiteDatabase db = DbManager.getInstance().openDatabase("tsunami");
        if (db == null) return 0;
        Cursor c = null;
        try {
            long now = System.currentTimeMillis() / 1000L;
            c = db.rawQuery("SELECT MAX(alert_level) FROM tsunami_alerts WHERE deleted=0 AND expiry>?",
                    new String[]{Long.toString(now)});
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (Exception e) {
            DiagnosticReport.log("tsunami count failed " + e);
            return 0;
        } finally {
            if (c != null) c.close();
            DbManager.getInstance().releaseDatabase("tsunami");
        }
    }

    /**
     * The newest live alerts, at most limit, as a cursor with every column (including _id) for a
     * CursorAdapter. The rows are copied, so the cursor holds no database reference and is closed
     * with close(). Null when the query fails.
     */
    public static Cursor loadRecent(int limit) {
        SQLiteDatabase db = DbManager.getInstance().openDatabase("tsunami");
        if (db == null) return null;
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT * FROM tsunami_alerts WHERE deleted=0 ORDER BY pubdate DESC LIMIT ?",
                    new String[]{Integer.toString(limit)});
            MatrixCursor copy = new MatrixCursor(c.getColumnNames(), c.getCount());
            int columns = c.getColumnCount();
            while (c.moveToNext()) {
                Object[] row = new Object[columns];
                for (int i = 0; i < columns; i++) {
                    switch (c.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER: row[i] = c.getLong(i); break;
                        case Cursor.FIELD_TYPE_FLOAT: row[i] = c.getDouble(i); break;
                        case Cursor.FIELD_TYPE_STRING: row[i] = c.getString(i); break;
                        case Cursor.FIELD_TYPE_BLOB: row[i] = c.getBlob(i); break;
                        default: row[i] = null;
                    }
                }
                copy.addRow(row);
            }
            return copy;
        } catch (Exception e) {
            DiagnosticReport.log("tsunami list failed " + e);
            return null;
        } finally {
            if (c != null) c.close();
            DbManager.getInstance().releaseDatabase("tsunami");
        }
    }

    /**
     * Inserts or replaces the alert with the uid of this JSON object. Title, summary and affected
     * area are taken from the translation for the app language when there is one. Objects without
     * a positive uid are ignored.
     */
    public static void upsert(JSONObject json) {
        if (json == null) return;
        int uid = json.optInt("uid", 0);
        if (uid <= 0) return;

        long now = System.currentTimeMillis() / 1000L;
        String title = optText(json, "title", null);
        String summary = optText(json, "summary", null);
        String affected = optText(json, "affected_area", "affectedArea");

        String lang = LanguageCodes.currentLanguage();
        JSONObject translations = json.optJSONObject("translations");
        if (translations != null && !TextUtils.isEmpty(lang) && !"en".equals(lang)) {
            JSONObject tr = translations.optJSONObject(lang);
            if (tr != null) {
                if (!optText(tr, "brief_title", null).isEmpty()) title = optText(tr, "brief_title", null);
                if (!optText(tr, "short_summary", null).isEmpty()) summary = optText(tr, "short_summary", null);
                if (!optText(tr, "affected_area", null).isEmpty()) affected = optText(tr, "affected_area", null);
            }
        }

        int alertLevel = optInt(json, "alertLevel", "alert_level", 0);
        long pubDate = optLong(json, "pubDate", "pubdate", now);

        ContentValues v = new ContentValues();
        v.put("uid", uid);
        v.put("deleted", optInt(json, "deleted", null, 0));
        v.put("tstamp", optLong(json, "tstamp", "updated", pubDate));
        v.put("type", optInt(json, "type", null, 0));
        v.put("status", optInt(json, "status", null, alertLevel));
        v.put("alert_level", alertLevel);
        v.put("msg_type", optInt(json, "msgType", "msg_type", 0));
        v.put("quakeid", optInt(json, "quakeId", "quakeid", 0));
        v.put("volcanoid", optInt(json, "volcanoId", "volcanoid", 0));
        v.put("src", optText(json, "src", "source"));
        v.put("ext_id", optText(json, "extId", "ext_id"));
        v.put("title", title);
        v.put("summary", summary);
        v.put("affected_area", affected);
        v.put("pubdate", pubDate);
        // Without an expiry an alert counts for two hours, as for pushes.
        v.put("expiry", optLong(json, "expiry", null, pubDate + 2 * 3600));
        v.put("url", optText(json, "url", null));
        v.put("raw_message", optText(json, "message", "raw_message"));

        SQLiteDatabase db = DbManager.getInstance().openDatabase("tsunami");
        if (db == null) return;
        try {
            // uid is unique in tsunami_alerts, so a newer copy replaces the stored one.
            db.insertWithOnConflict("tsunami_alerts", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            DiagnosticReport.lastDbError = "tsunami upsert failed " + e;
        } finally {
            DbManager.getInstance().releaseDatabase("tsunami");
        }
    }

    private static String optText(JSONObject json, String key, String altKey) {
        String s = json.isNull(key) ? "" : json.optString(key, "");
        if (s.isEmpty() && altKey != null && !json.isNull(altKey)) s = json.optString(altKey, "");
        return s;
    }

    private static int optInt(JSONObject json, String key, String altKey, int def) {
        if (json.has(key)) return json.optInt(key, def);
        if (altKey != null && json.has(altKey)) return json.optInt(altKey, def);
        return def;
    }

    private static long optLong(JSONObject json, String key, String altKey, long def) {
        if (json.has(key)) return json.optLong(key, def);
        if (altKey != null && json.has(altKey)) return json.optLong(altKey, def);
        return def;
    }
}
