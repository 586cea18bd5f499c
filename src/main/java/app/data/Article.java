package app.data;

import static app.data.Columns.*;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.helpers.DiagnosticReport;

/**
 * A news article, one row of the articles table (news tab, list mode). The user's "hide" mark is
 * the deleted column, which downloads never overwrite.
 */
public class Article {
    /** Row id (_id). */
    public long id;
    public String title = "";
    /** Source name (column src). */
    public String source = "";
    public String url = "";
    /** Image address (column img). */
    public String imageUrl = "";
    /** Where a tap on the image leads: the article itself. */
    public String linkUrl = "";
    /** Article text (column description), shown in the list row. */
    public String summary = "";
    /** Article text (column description), shown when the row is opened. */
    public String description = "";
    /** Publication time, epoch seconds. */
    public long timestamp;
    /** Marked by the user (hidden from the list when excludeHiddenNews is on). */
    public boolean following;

    public static Article fromCursor(Cursor c) {
        if (c == null) return null;
        Article a = new Article();
        int i = c.getColumnIndex("_id");
        if (i >= 0) a.id = c.getLong(i);
        a.title = textCol(c, "title");
        a.source = textCol(c, "src");
        a.url = textCol(c, "url");
        a.imageUrl = textCol(c, "img");
        a.linkUrl = a.url;
        a.summary = textCol(c, "description");
        a.description = a.summary;
        i = c.getColumnIndex("time");
        if (i >= 0) a.timestamp = c.getLong(i);
        i = c.getColumnIndex("deleted");
        a.following = i >= 0 && !c.isNull(i) && c.getInt(i) != 0;
        return a;
    }

    /**
     * The article with this row id, or null.
     */
    public static Article findById(long id) {
        SQLiteDatabase db = DbManager.getInstance().openDatabase("articles");
        if (db == null) return null;
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT * FROM articles WHERE _id=?", new String[]{Long.toString(id)});
            return c.moveToFirst() ? fromCursor(c) : null;
        } catch (Exception e) {
            DiagnosticReport.log("article load failed " + id + " " + e);
            return null;
        } finally {
            if (c != null) c.close();
            DbManager.getInstance().releaseDatabase("articles");
        }
    }

    /**
     * Sets or clears the user's mark on an article.
     */
    public static void setHidden(long id, boolean hidden) {
        ContentValues v = new ContentValues();
        v.put("deleted", hidden ? 1 : 0);
        SQLiteDatabase db = DbManager.getInstance().openDatabase("articles");
        if (db == null) return;
        try {
            db.update("articles", v, "_id=?", new String[]{Long.toString(id)});
        } catch (Exception e) {
            DiagnosticReport.lastDbError = "article update failed " + e;
        } finally {
            DbManager.getInstance().releaseDatabase("articles");
        }
    }

    /**
     * Stores a downloaded article. An article already stored (same external id, or same address
     * when there is none) is updated unless the stored copy is newer; its deleted mark is kept.
     * The table has no columns for the title and address of a related article, so only the
     * related article's id is kept (column parentid).
     *
     * @return the row id, or 0 when nothing was written
     */
    public static long add(int category, int deleted, int time, int mod, int lang, String title, String description,
                           String img, String imgCaption, String url, int sourceId, String source, String foreignId,
                           String relatedId, String relatedTitle, String relatedUrl) {
        ContentValues v = new ContentValues();
        v.put("category", category);
        v.put("time", time);
        v.put("mod", mod);
        v.put("lang", lang);
        v.put("title", title);
        v.put("description", description);
        v.put("img", img);
        v.put("imgcaption", imgCaption);
        v.put("url", url);
        v.put("sourceid", sourceId);
        v.put("src", source);
        v.put("foreignid", foreignId);
        if (relatedId != null && TextUtils.isDigitsOnly(relatedId) && !relatedId.isEmpty()) {
            v.put("parentid", Long.parseLong(relatedId));
            v.put("parenttable", "articles");
        }

        String where;
        String[] args;
        if (!TextUtils.isEmpty(foreignId)) {
            where = "foreignid=?";
            args = new String[]{foreignId};
        } else if (!TextUtils.isEmpty(url)) {
            where = "url=?";
            args = new String[]{url};
        } else {
            where = null;
            args = null;
        }

        SQLiteDatabase db = DbManager.getInstance().openDatabase("articles");
        if (db == null) return 0;
        Cursor c = null;
        try {
            if (where != null) {
                c = db.rawQuery("SELECT _id, mod FROM articles WHERE " + where + " LIMIT 1", args);
                if (c.moveToFirst()) {
                    long rowId = c.getLong(0);
                    long storedMod = c.getLong(1);
                    if (storedMod > mod) return rowId;
                    db.update("articles", v, "_id=?", new String[]{Long.toString(rowId)});
                    return rowId;
                }
            }
            v.put("deleted", deleted);
            long rowId = db.insert("articles", null, v);
            return rowId > 0 ? rowId : 0;
        } catch (Exception e) {
            DiagnosticReport.lastDbError = "article insert failed " + e;
            return 0;
        } finally {
            if (c != null) c.close();
            DbManager.getInstance().releaseDatabase("articles");
        }
    }

    /**
     * Keeps only the newest maxRows articles, within one category when category is not null.
     */
    public static void cleanup(int maxRows, Integer category) {
        SQLiteDatabase db = DbManager.getInstance().openDatabase("articles");
        if (db == null) return;
        try {
            if (category == null) {
                db.execSQL("DELETE FROM articles WHERE _id NOT IN"
                        + " (SELECT _id FROM articles ORDER BY time DESC LIMIT ?)", new Object[]{maxRows});
            } else {
                db.execSQL("DELETE FROM articles WHERE category=? AND _id NOT IN"
                                + " (SELECT _id FROM articles WHERE category=? ORDER BY time DESC LIMIT ?)",
                        new Object[]{category, category, maxRows});
            }
        } catch (Exception e) {
            DiagnosticReport.log("articles cleanup failed " + e);
        } finally {
            DbManager.getInstance().releaseDatabase("articles");
        }
    }
}
