package app.data;

import static app.data.Columns.*;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.helpers.DiagnosticReport;

import java.util.ArrayList;
import java.util.List;

/**
 * A photo attached to an own felt report, one row of the media table.
 * Status: 0 new, 1 queued for upload, 3 on the server, 4 on the server with changed properties.
 */
public class MediaItem {
    /** Row id (_id); 0 until saved. */
    public long id;
    /** Row id of the owning report (column parentid). */
    public long reportRowId;
    /** Table of the owning report (column parenttable). */
    public String ownerTable = "";
    /** Server id of the owning report (column parentid_ext). */
    public int reportUid;
    /** Local content address of the image (column uristring). */
    public String uri = "";
    /** Place in the report's photo list (column category). */
    public int position;
    public String caption = "";
    /** Server id of the image (column uid). */
    public int mediaId;
    /** Server address of the uploaded image (column ext_fileuri). */
    public String remoteUrl = "";
    /** Access code for changing the image on the server (column accesscode). */
    public String access = "";
    /** To be deleted on the server. */
    public boolean deleted;
    /** Creation time, epoch seconds (column crdate). */
    public int createdTime;
    public int status;
    public int license;
    public String email = "";

    private static MediaItem fromCursor(Cursor c) {
        MediaItem m = new MediaItem();
        m.id = longCol(c, "_id");
        m.reportRowId = longCol(c, "parentid");
        m.ownerTable = textCol(c, "parenttable");
        m.reportUid = (int) longCol(c, "parentid_ext");
        m.uri = textCol(c, "uristring");
        m.position = (int) longCol(c, "category");
        m.caption = textCol(c, "caption");
        m.mediaId = (int) longCol(c, "uid");
        m.remoteUrl = textCol(c, "ext_fileuri");
        m.access = textCol(c, "accesscode");
        m.deleted = longCol(c, "deleted") != 0;
        m.createdTime = (int) longCol(c, "crdate");
        m.status = (int) longCol(c, "status");
        m.license = (int) longCol(c, "license");
        m.email = textCol(c, "email");
        return m;
    }

    /**
     * Inserts a new item (id 0) and sets its id, or updates the stored one.
     *
     * @return the row id, 0 when nothing was written
     */
    public static long save(MediaItem m) {
        if (m == null) return 0;
        ContentValues v = new ContentValues();
        v.put("parentid", m.reportRowId);
        v.put("parenttable", m.ownerTable);
        v.put("parentid_ext", m.reportUid);
        v.put("uristring", m.uri);
        v.put("category", m.position);
        v.put("caption", m.caption);
        v.put("uid", m.mediaId);
        v.put("ext_fileuri", m.remoteUrl);
        v.put("accesscode", m.access);
        v.put("deleted", m.deleted ? 1 : 0);
        v.put("crdate", m.createdTime);
        v.put("status", m.status);
        v.put("license", m.license);
        v.put("email", m.email);

        SQLiteDatabase db = DbManager.getInstance().openDatabase("media");
        if (db == null) return 0;
        try {
            if (m.id > 0) {
                // A row removed in the meantime is not written again.
                int n = db.update("media", v, "_id=?", new String[]{Long.toString(m.id)});
                return n > 0 ? m.id : 0;
            }
            long rowId = db.insert("media", null, v);
            if (rowId > 0) m.id = rowId;
            return rowId > 0 ? rowId : 0;
        } catch (Exception e) {
            DiagnosticReport.lastDbError = "media save failed " + e;
            return 0;
        } finally {
            DbManager.getInstance().releaseDatabase("media");
        }
    }

    /**
     * The items of one report that are not marked for deletion, oldest first.
     */
    public static MediaItem[] loadByOwner(String ownerTable, long reportRowId) {
        return query("SELECT * FROM media WHERE parenttable=? AND parentid=? AND (deleted IS NULL OR deleted=0) ORDER BY _id ASC",
                new String[]{ownerTable, Long.toString(reportRowId)});
    }

    /**
     * The items matching a WHERE clause, oldest first.
     */
    public static MediaItem[] findWhere(String where) {
        String sql = "SELECT * FROM media";
        if (where != null && !where.trim().isEmpty()) sql += " WHERE " + where;
        return query(sql + " ORDER BY _id ASC", null);
    }

    private static MediaItem[] query(String sql, String[] args) {
        List<MediaItem> items = new ArrayList<>();
        SQLiteDatabase db = DbManager.getInstance().openDatabase("media");
        if (db == null) return new MediaItem[0];
        Cursor c = null;
        try {
            c = db.rawQuery(sql, args);
            while (c.moveToNext()) items.add(fromCursor(c));
        } catch (Exception e) {
            DiagnosticReport.log("media query failed " + e);
        } finally {
            if (c != null) c.close();
            DbManager.getInstance().releaseDatabase("media");
        }
        return items.toArray(new MediaItem[0]);
    }
}
