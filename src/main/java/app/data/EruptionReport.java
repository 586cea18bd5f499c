package app.data;

import static app.data.Columns.*;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.helpers.DiagnosticReport;

/**
 * A volcano news item, one row of the news table.
 */
public class EruptionReport {
    public int uid;
    public int volcanoId;
    /** Publication time, epoch seconds (column time). */
    public int timestamp;
    public String title = "";
    /** The news text (column description). */
    public String subtitle = "";
    public String img = "";
    public String imgCaption = "";
    public String url = "";

    public EruptionReport() {
    }

    /**
     * Reads the current row of a news cursor. Null text columns become "".
     */
    public static EruptionReport fromCursor(Cursor c) {
        if (c == null) return null;
        EruptionReport r = new EruptionReport();
        int i = c.getColumnIndex("uid");
        if (i >= 0) r.uid = c.getInt(i);
        i = c.getColumnIndex("volcanoid");
        if (i >= 0) r.volcanoId = c.getInt(i);
        i = c.getColumnIndex("time");
        if (i >= 0) r.timestamp = c.getInt(i);
        r.title = textCol(c, "title");
        r.subtitle = textCol(c, "description");
        r.img = textCol(c, "img");
        r.imgCaption = textCol(c, "imgcaption");
        r.url = textCol(c, "url");
        return r;
    }

    /**
     * The news item with this uid, or null.
     */
    public static EruptionReport loadNews(int uid) {
        if (uid == 0) return null;
        SQLiteDatabase db = DbManager.getInstance().openDatabase("news");
        if (db == null) return null;
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT * FROM news WHERE uid=? LIMIT 1", new String[]{Integer.toString(uid)});
            return c.moveToFirst() ? fromCursor(c) : null;
        } catch (Exception e) {
            DiagnosticReport.log("news load failed " + uid + " " + e);
            return null;
        } finally {
            if (c != null) c.close();
            DbManager.getInstance().releaseDatabase("news");
        }
    }

    /**
     * Inserts or updates a news item. A stored row with a newer mod is kept as it is. The news
     * table has no columns for the source, the code and the volcano name, so those are not kept.
     *
     * @param uid         news id
     * @param type        news type (1 news of a known volcano, 6 otherwise)
     * @param volcanoId   volcano the news belongs to
     * @param mod         modification time, epoch seconds; also the publication time of a new row
     * @param description news text
     * @param title       headline
     * @param url         link to the full news
     * @param img         image file name
     * @return the uid for a new row, -1 for an updated row, 0 when nothing was written
     */
    public static int save(int uid, int type, int volcanoId, int mod, int source, int code,
                           String description, String title, String url, String img, String volcanoName) {
        if (uid <= 0) return 0;
        SQLiteDatabase db = DbManager.getInstance().openDatabase("news");
        if (db == null) return 0;
        Cursor c = null;
        try {
            String[] args = {Integer.toString(uid)};
            c = db.rawQuery("SELECT mod FROM news WHERE uid=? LIMIT 1", args);
            boolean exists = c.moveToFirst();
            long storedMod = exists ? c.getLong(0) : 0;
            c.close();
            c = null;

            ContentValues v = new ContentValues();
            v.put("type", type);
            v.put("volcanoid", volcanoId);
            v.put("mod", mod);
            // An update keeps the stored text where the record brings none.
            putText(v, "description", description, exists);
            putText(v, "title", title, exists);
            putText(v, "url", url, exists);
            putText(v, "img", img, exists);
            if (exists) {
                if (storedMod > mod) return 0;
                db.update("news", v, "uid=?", args);
                return -1;
            }
            v.put("uid", uid);
            v.put("time", mod);
            return db.insert("news", null, v) > 0 ? uid : 0;
        } catch (Exception e) {
            DiagnosticReport.lastDbError = "news save failed " + e;
            return 0;
        } finally {
            if (c != null) c.close();
            DbManager.getInstance().releaseDatabase("news");
        }
    }

    private static void putText(ContentValues v, String column, String value, boolean skipEmpty) {
        if (value == null) value = "";
        if (skipEmpty && value.isEmpty()) return;
        v.put(column, value);
    }
}
