/*
 * Keeps volcano records in the "volcanoes" table in step with delimited server text.
 * importVolcanoes splits a payload into rows on "@" and cells on "$" and picks a path by cell
 * count: a full record goes through saveVolcano, and status or report rows go to
 * EruptionReport.save and then updateStatus. parseNotification does the same for a single push
 * message and returns a Bundle describing it. updateStatus and setNotify write to the database and
 * also patch any matching object in QuakeCache.volcanoesById, so cached objects follow stored
 * rows.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.garmetec.garmetec.AppUtils;
import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.R;

import java.util.ArrayList;
import java.util.List;

public class Volcano {
    public int uid;
    public String name;
    public boolean notify;
    public String description;
    public String volcanoType;
    public int status;
    public double latitude;
    public double longitude;
    public double altitude;
    public String country;
    public String eruptions;
    public String region;
    public String eruptionStyle;
    /**
     * Revision number from the server; saveVolcano and updateStatus compare it with the stored
     * "mod" column to decide whether incoming data is newer.
     */
    public int modified;
    /**
     * Read from "tstamp", which is set to the current time in milliseconds on insert and whenever
     * a description is written.
     */
    public long timestamp;
    public String statusDescriptive;


    /**
     * Static counter raised once per inserted row across all imports; nothing in this class resets
     * it.
     */
    public static int insertCount = 0;

    public String img;
    public String imgCaption;
    public String url;

    public Volcano() {
    }

    /**
     * Returns 0 when nothing is written, -1 after updating an existing row, and the uid when the
     * record is new. The uid is returned even when the insert is skipped for zero coordinates. All
     * string fields except statusDescriptive must be non-null, because isEmpty is called on them.
     */
    private static int saveVolcano(Volcano volcano) {
        if (volcano == null || volcano.uid == 0) {
            return 0;
        }
        // Reads only the stored "mod" of this uid; a non-null cursor means the row already exists.
        Cursor c = DbManager.safeSelect("mod", "volcanoes",
                "uid=" + volcano.uid, "", 1, 0, true);
        if (c != null) {
            try {
                int mod = c.getInt(c.getColumnIndexOrThrow("mod"));
                // Updates when a description is sent or the incoming revision is newer. For
                // example, stored mod 5 with incoming 7 and an empty description updates, while
                // incoming 5 with an empty description returns 0.
                if (!volcano.description.isEmpty() || mod < volcano.modified) {
                    ContentValues values = new ContentValues();
                    values.put("status", volcano.status);
                    // Empty strings and zero numbers are treated as not sent and leave the stored
                    // column as it is; status and mod are always written.
                    if (!volcano.name.isEmpty())
                        values.put("name", volcano.name);
                    if (!volcano.volcanoType.isEmpty())
                        values.put("volcanotype", volcano.volcanoType);
                    values.put("mod", volcano.modified);
                    if (volcano.latitude != 0)
                        values.put("lat", volcano.latitude);
                    if (volcano.longitude != 0)
                        values.put("lon", volcano.longitude);
                    if (volcano.altitude != 0)
                        values.put("alt", volcano.altitude);
                    if (!volcano.description.isEmpty()) {
                        values.put("description", volcano.description);
                        values.put("tstamp", System.currentTimeMillis());
                    }
                    if (!volcano.country.isEmpty())
                        values.put("country", volcano.country);
                    if (!volcano.eruptions.isEmpty())
                        values.put("eruptions", volcano.eruptions);
                    if (!volcano.eruptionStyle.isEmpty())
                        values.put("eruptionstyle", volcano.eruptionStyle);
                    if (!volcano.img.isEmpty()) values.put("img", volcano.img);
                    if (!volcano.imgCaption.isEmpty())
                        values.put("imgcaption", volcano.imgCaption);
                    if (!volcano.url.isEmpty()) values.put("url", volcano.url);
                    // Normalising null here lets a record without status text pass the isEmpty
                    // check.
                    if (volcano.statusDescriptive == null) volcano.statusDescriptive = "";
                    if (!volcano.statusDescriptive.isEmpty()) {
                        values.put("status_descriptive", volcano.statusDescriptive);
                    }
                    DbManager.update("volcanoes",
                            "uid=" + volcano.uid, values);
                } else {
                    return 0; // stored record is up to date
                }
                return -1; // updated
            } finally {
                // The finally block closes the cursor on both the update return and the up-to-date
                // return.
                DbManager.closeCursor(c);
            }
        }
        // neuer Datensatz
        ContentValues values = new ContentValues();
        values.put("uid", volcano.uid);
        values.put("tstamp", System.currentTimeMillis());
        // New rows always start with notifications switched off; setNotify changes this later.
        values.put("notify", 0);
        values.put("name", volcano.name);
        values.put("volcanotype", volcano.volcanoType);
        values.put("mod", volcano.modified);
        values.put("status", volcano.status);
        values.put("lat", volcano.latitude);
        values.put("lon", volcano.longitude);
        values.put("alt", volcano.altitude);
        values.put("description", volcano.description);
        values.put("country", volcano.country);
        values.put("eruptions", volcano.eruptions);
        values.put("eruptionstyle", volcano.eruptionStyle);
        values.put("img", volcano.img);
        values.put("imgcaption", volcano.imgCaption);
        values.put("url", volcano.url);
        values.put("status_descriptive", volcano.statusDescriptive);
        // A row is stored only if both coordinates are non-zero; latitude 0.0 with longitude 14.9
        // is skipped.
        if (volcano.latitude != 0.0 && volcano.longitude != 0.0) {
            DbManager.insert("volcanoes", values);
            insertCount++;
            // The DbManager listener, if one is set, is called once for each inserted row.
            if (DbManager.getInstance().listener != null) {
                DbManager.getInstance().listener.shouldContinue(1, 0);
            }
        }
        return volcano.uid;
    }

    /**
     * Returns null when no row has this uid, otherwise the first matching row mapped by
     * fromCursor.
     */
    public static Volcano loadVolcano(int uid) {
        Cursor c = DbManager.selectFirst("volcanoes",
                "uid=" + uid);
        if (c == null) return null;
        try {
            return fromCursor(c);
        } finally {
            DbManager.closeCursor(c);
        }
    }

    /**
     * Picks the newest "news" row for the volcano by sorting on time descending; returns null if
     * there is none.
     */
    public static EruptionReport loadLatestNews(int volcanoid) {
        Cursor c = DbManager.selectFirstOrdered("news",
                "volcanoid=" + volcanoid,
                "time DESC");
        if (c == null) return null;
        try {
            return EruptionReport.fromCursor(c);
        } finally {
            DbManager.closeCursor(c);
        }
    }

    /**
     * Returns the trimmed text after a single colon, so "Status: Orange" gives "Orange". Input
     * with no colon or two colons gives "", and so does "Status:", because split drops the
     * trailing empty part.
     */
    public static String parseValue(String input) {
        String[] arr = input.split(":");
        if (arr.length == 2) {
            return arr[1].trim();
        }
        return "";
    }

    /**
     * A null cursor yields a Volcano with default values. Only statusDescriptive is turned from
     * null into ""; other string columns may stay null.
     */
    public static Volcano fromCursor(Cursor c) {
        Volcano v = new Volcano();
        if (c == null) {
            return v;
        }
        v.uid = c.getInt(c.getColumnIndexOrThrow("uid"));
        v.status = c.getInt(c.getColumnIndexOrThrow("status"));
        v.notify = c.getInt(c.getColumnIndexOrThrow("notify")) > 0;
        v.country = c.getString(c.getColumnIndexOrThrow("country"));
        v.latitude = c.getDouble(c.getColumnIndexOrThrow("lat"));
        v.longitude = c.getDouble(c.getColumnIndexOrThrow("lon"));
        v.altitude = c.getDouble(c.getColumnIndexOrThrow("alt"));
        v.modified = c.getInt(c.getColumnIndexOrThrow("mod"));
        v.timestamp = c.getLong(c.getColumnIndexOrThrow("tstamp"));
        v.name = c.getString(c.getColumnIndexOrThrow("name"));
        v.description = c.getString(c.getColumnIndexOrThrow("description"));
        v.img = c.getString(c.getColumnIndexOrThrow("img"));
        v.imgCaption = c.getString(c.getColumnIndexOrThrow("imgcaption"));
        v.url = c.getString(c.getColumnIndexOrThrow("url"));
        v.volcanoType = c.getString(c.getColumnIndexOrThrow("volcanotype"));
        v.eruptions = c.getString(c.getColumnIndexOrThrow("eruptions"));
        v.eruptionStyle = c.getString(c.getColumnIndexOrThrow("eruptionstyle"));
        v.statusDescriptive = c.getString(c.getColumnIndexOrThrow("status_descriptive"));
        if (v.statusDescriptive == null) {
            v.statusDescriptive = "";
        }
        return v;
    }

    /**
     * Null arguments are replaced by "" before the query, and the loaded uids are copied into an
     * ArrayList.
     */
    public static ArrayList<Integer> queryUids(String selection, String condition) {
        if (selection == null) selection = "";
        if (condition == null) condition = "";
        List<Integer> list = DbManager.loadList("volcanoes", selection, condition, 0,
                c -> c.getInt(c.getColumnIndexOrThrow("uid")));
        return new ArrayList<>(list);
    }

    /**
     * Returns "" when no row matches the uid.
     */
    public static String loadName(int uid) {
        Cursor c = DbManager.selectFirstRows("name", "volcanoes",
                "uid=" + uid, "", 1);
        if (c == null) return "";
        try {
            return c.getString(c.getColumnIndexOrThrow("name"));
        } finally {
            DbManager.closeCursor(c);
        }
    }

    /**
     * Returns {saved, updated}, counted only from full-record rows. A single Volcano object is
     * reused for every row, so fields are overwritten only by full rows.
     */
    public static int[] importVolcanoes(String httpJson) {
        int saved = 0;
        int updated = 0;
        // result of the saveVolcano call for the current row
        int r = 0;
        Volcano v = new Volcano();
        String[] rows = httpJson.split("@");
        for (int i = 0; i < rows.length; i++) {
            // Split with limit 0 drops trailing empty cells. A 15-cell row whose last cell is
            // empty arrives as 14 cells and takes the status-with-report branch instead of the
            // full-record branch.
            String[] cells = rows[i].split("\\$", 0);
            r = 0;
            v.uid = AppUtils.toInt(cells[0]);
            // Rows whose first cell converts to 0 are skipped before any branch runs.
            if (v.uid == 0) continue;
            // Full record layout: cells 0 to 14 hold the fixed fields, and cell 15 holds optional
            // status text.
            if (cells.length >= 15) {
                v.name = cells[1];
                v.volcanoType = cells[2];
                v.description = cells[3];
                v.country = cells[4];
                v.latitude = AppUtils.toDouble(cells[5]);
                v.longitude = AppUtils.toDouble(cells[6]);
                v.altitude = AppUtils.toDouble(cells[7]);
                v.status = AppUtils.toInt(cells[8]);
                v.modified = AppUtils.toInt(cells[9]);
                v.img = cells[10];
                v.imgCaption = cells[11];
                v.url = cells[12];
                v.eruptions = cells[13];
                // Two HTML entities in the eruption history are turned into plain characters
                // before storing.
                v.eruptions = v.eruptions.replace("&nbsp;", " ");
                v.eruptions = v.eruptions.replace("&plusmn;", "±");
                v.eruptionStyle = cells[14];
                if (cells.length > 15) {
                    v.statusDescriptive = cells[15];
                } else {
                    v.statusDescriptive = "";
                }
                r = saveVolcano(v);
                // More than 21 cells means an eruption report follows the record in cells 16 to
                // 21, with optional title, code and url in cells 22 to 24. It is saved after the
                // record so that updateStatus finds the row.
                if (cells.length > 21) {
                    int n_mod = AppUtils.toInt(cells[16]);
                    String n_status = cells[17];
                    int n_modif = AppUtils.toInt(cells[18]);
                    int n_source = AppUtils.toInt(cells[19]);
                    String n_type = cells[20];
                    String n_description = cells[21];
                    String n_title = cells.length > 22 ? cells[22] : "";
                    int n_code = cells.length > 23 ? AppUtils.toInt(cells[23]) : 0;
                    String n_url = cells.length > 24 ? cells[24] : "";
                    EruptionReport.save(n_mod, v.uid == 0 ? 6 : 1, v.uid,
                            n_modif, n_source, n_code, n_status, n_type, n_description, n_title, n_url);
                    // With no explicit status text, the report status is used, taking the part
                    // after its colon.
                    if (v.statusDescriptive.isEmpty()) {
                        v.statusDescriptive = parseValue(n_status);
                    }
                    updateStatus(v.uid, v.status, v.statusDescriptive, n_modif);
                }
            } else if (cells.length == 4) {
                // update ohne neuen reueintrag
                int n_status = AppUtils.toInt(cells[1]);
                String n_type = cells[2];
                int n_modif = AppUtils.toInt(cells[3]);
                // Four cells hold uid, status, status text and revision. Only the status is
                // applied; no report is stored.
                if (v.uid > 0)
                    updateStatus(v.uid, n_status, n_type, n_modif);
            } else if (cells.length >= 10) {
                // update mit neuem reueintrag
                int n_status = AppUtils.toInt(cells[1]);
                String n_type = cells[2];
                int n_modif = AppUtils.toInt(cells[3]);
                String n_description = cells[4];
                int n_mod = AppUtils.toInt(cells[5]);
                int n_source = AppUtils.toInt(cells[6]);
                String n_title = cells[7];
                String n_url = cells[8];
                String n_img = cells[9];
                int n_code = cells.length > 10 ? AppUtils.toInt(cells[10]) : 0;
                String n_volcanominame = cells.length > 11 ? cells[11] : "";
                EruptionReport.save(n_modif, v.uid == 0 ? 6 : 1, v.uid,
                        n_mod, n_source, n_code, n_description, n_title, n_url, n_img, n_volcanominame);
                // Empty status text is filled from the report description, as in "Alert: ash
                // plume" giving "ash plume".
                if (n_type.isEmpty()) {
                    n_type = parseValue(n_description);

                }
                updateStatus(v.uid, n_status, n_type, n_mod); // status update and apply on volcanoes
            }
            // r stays 0 for status-only and report rows, so they never raise saved or updated.
            if (r > 0) {
                saved++;
            } else if (r == -1) {
                updated++;
            }
        }
        int[] res = {saved, updated};
        // Sets the application-wide dataChanged flag only when at least one full record was saved
        // or updated.
        if (saved > 0 || updated > 0) MyApplication.dataChanged = true;
        return res;
    }

    /**
     * Uses the same cell layout as the ten-cell import branch. It returns an empty Bundle for
     * fewer than 10 cells or a zero volcano id, otherwise "volcanoId", "newsId", "resultCode" and
     * a title.
     */
    public static Bundle parseNotification(String s) {
        Bundle b = new Bundle();
        String[] v_arr = s.split("\\$");
        if (v_arr.length < 10) return b;
        int volcanoid = AppUtils.toInt(v_arr[0]);
        if (volcanoid == 0) return b;
        int status = AppUtils.toInt(v_arr[1]);
        String statusType = v_arr[2];
        int eruptionId = AppUtils.toInt(v_arr[3]);
        String eruptionDescription = v_arr[4];
        int mod = AppUtils.toInt(v_arr[5]);
        int n_source = AppUtils.toInt(v_arr[6]);
        String n_type = v_arr[7];
        String n_title = v_arr[8];
        String n_url = v_arr[9];
        int n_code = v_arr.length > 10 ? AppUtils.toInt(v_arr[10]) : 0;
        String n_volcanominame = v_arr.length > 11 ? v_arr[11] : "";
        int result = EruptionReport.save(eruptionId, 1, volcanoid, mod, n_source, n_code, eruptionDescription, n_type, n_title, n_url, n_volcanominame);
        b.putInt("volcanoId", volcanoid);
        b.putInt("newsId", eruptionId);
        b.putInt("resultCode", result);

        if (statusType.isEmpty()) {
            statusType = parseValue(eruptionDescription);
        }
        updateStatus(volcanoid, status, statusType, mod); //apply on volcanoes

        // A description such as "Alert: ash plume" gives a title of the volcano name plus a
        // resource string, and desc "ash plume". Without a colon, the whole trimmed description
        // becomes the title and no desc is set.
        String[] eXrArr = eruptionDescription.split(":");
        if (eXrArr.length > 1) {
            String title = loadName(volcanoid) + " " + MyApplication.getInstance().getString(R.string.notification_message_title);
            b.putString("title", title);
            b.putString("desc", eXrArr[1].trim());
        } else {
            b.putString("title", eXrArr[0].trim());
        }

        return b;
    }

    /**
     * Writes the flag to the database and mirrors it into the cached object, if one exists, so
     * that both agree.
     */
    public static void setNotify(int uid, boolean notify) {
        ContentValues values = new ContentValues();
        values.put("notify", notify ? 1 : 0);
        DbManager.update("volcanoes",
                "uid=" + uid, values);
        if (QuakeCache.volcanoesById.get(uid) != null) {
            QuakeCache.volcanoesById.get(uid).notify = notify;
        }
    }

    /**
     * Skips volcanoes not in the database and revisions older than the stored one; an equal
     * revision is still applied. For example, with stored mod 10, incoming 9 is ignored and 10 is
     * written.
     */
    private static void updateStatus(int uid, int status, String statusType, int modif) {
        Volcano volcano = loadVolcano(uid);
        if (volcano == null) return;
        if (modif < volcano.modified) return;

        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("mod", modif);
        // Empty status text keeps the stored descriptive status, both in the table and in the
        // cache.
        if (!statusType.isEmpty()) values.put("status_descriptive", statusType);

        DbManager.update("volcanoes",
                "uid=" + uid, values);

        // A cached object is patched in place. When none exists, setting the global dataChanged
        // flag tells others to reload.
        if (QuakeCache.volcanoesById.get(uid) != null) {
            Volcano q = QuakeCache.volcanoesById.get(uid);
            q.status = status;
            if (!statusType.isEmpty()) q.statusDescriptive = statusType;
            q.modified = modif;
            QuakeCache.volcanoesById.put(uid, q);
        } else
            MyApplication.dataChanged = true; // volcano not cached: flag data as changed
    }

}
