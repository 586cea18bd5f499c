/*
 * Maps earthquake felt-reports between SQLite rows and a plain object, for two tables:
 * own_reports, which holds the extra columns read by readOwnReport, and quake_reports. The save
 * methods look for an existing row by key and update it, or else insert a new one. findByWhere
 * picks the row reader by table name. Bulk import and delete take strings of '@'-separated records
 * with '$'-separated fields. The static reportCount rises with each new quake_reports insert,
 * falls with each applied deletion, and is rolled back when an import fails.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.helpers.DiagnosticReport;
import com.garmetec.garmetec.AppUtils;
import com.garmetec.garmetec.MyApplication;

public class QuakeReport {
	
	public int userId, quakeId, time, createdDate, duration, motion;
	
	/** own_reports.checked column */
	public int checked = 0;
	
	/**
	 * The initializer applies only to longitude; latitude starts at Java's field default, which is
	 * also 0.
	 */
	public double latitude, longitude = 0;
	/**
	 * Stays 3.0 only on objects not filled from a row, since both readers overwrite it.
	 */
	public double magnitude = 3.0;
	public int intensity;
	public String location, description;
	public String accessCode = ""; //only read from own_reports rows
	public boolean deleted = false;
	public boolean flagged = false;
	public boolean confirmed = false;
    public long rowId = 0;
    public int status = 0;

    /**
     * Shared across all instances; saveQuakeReport, applyDeletedData and importQuakeReports change
     * it without any locking.
     */
    public static int reportCount = 0;
	
	/**
	 * Upserts into own_reports and always resets checked and deleted to 0. It returns the existing
	 * _id after an update, or otherwise the result of DbManager.insert.
	 */
	public static long saveOwnReport(int uid, int quakeId, int time, int createdDate,
			double lat, double lon, double mag, int intensity, String loc, String desc, boolean isConfirmed,
                                     int duration, int motion, String accessCode, int status) {
		ContentValues values = new ContentValues();
		
		values.put("uid", uid);
		values.put("quakeid", quakeId);
		values.put("is_confirmed", isConfirmed ? 1 : 0);
		values.put("checked", 0);
		values.put("deleted", 0);
		values.put("time", time);
		values.put("crdate", createdDate);
		values.put("lat", lat);
		values.put("lon", lon);
		values.put("mag", mag);
		values.put("intensity", intensity);
		values.put("motion", motion);
		values.put("duration", duration);
		values.put("description", desc);
		values.put("loc", loc);
		values.put("accesscode", accessCode);
        values.put("status", status);
        // quakeId takes precedence over uid as the match key. For example, uid=7 and quakeId=0
        // gives "deleted=0 AND uid=7". When both are 0, the method goes straight to insert.
        if (uid > 0 || quakeId > 0) {
            Cursor cursor = DbManager.selectFirst("own_reports", quakeId > 0 ? "deleted=0 AND quakeid=" + quakeId : "deleted=0 AND uid=" + uid);
            if (cursor != null) {
                try {
                    // The id is read before the update so it can be returned. The update covers
                    // every row matching the filter, not just the first row.
                    long rid = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    if (quakeId > 0)
                        DbManager.update("own_reports", "deleted=0 AND quakeid=" + quakeId, values);
                    else if (uid > 0)
                        DbManager.update("own_reports", "deleted=0 AND uid=" + uid, values);
                    return rid;
                } finally {
                    // Runs even when getColumnIndexOrThrow throws, so the cursor is always closed.
                    DbManager.closeCursor(cursor);
                }
            }
        }
        return DbManager.insert("own_reports", values);
	}

	/**
	 * Upserts into quake_reports keyed only by uid, and returns 0 when it updates. A positive
	 * return therefore means a newly inserted row, which importQuakeReports relies on for its
	 * count.
	 */
	public static long saveQuakeReport(int uid, int quakeId, int time, double lat, double lon, double mag, int intensity
			, String loc, String desc) {
		ContentValues values = new ContentValues();
		
		values.put("uid", uid);
		values.put("quakeid", quakeId);
		values.put("deleted", 0);
		values.put("time", time);
		values.put("lat", lat);
		values.put("lon", lon);
		values.put("mag", mag);
		values.put("intensity", intensity);
		values.put("description", desc);
		values.put("loc", loc);
        if (uid > 0) {
            Cursor cursor = DbManager.selectFirst( "quake_reports", "uid=" + uid);
            if (cursor != null) {
                try {
                    DbManager.update("quake_reports", "uid=" + uid, values);
                } finally {
                    DbManager.closeCursor(cursor);
                }
                findByUid(uid, "quake_reports");
                return 0;
            }
        }
		long ret = DbManager.insert("quake_reports", values);
		// Only real inserts increment reportCount. They also notify the listener with (2, 0),
		// unless notifications are suppressed or no listener is set.
		if (ret > 0) {
            reportCount++;
            if (!MyApplication.isNotificationSuppressed() && DbManager.getInstance().listener != null)
                DbManager.getInstance().listener.shouldContinue(2, 0);
            return ret;
		}
		return 0;
	}

    public static QuakeReport findByUid(int uid, String tableName) {
        return findByWhere(tableName, "uid=" + uid, "");
    }

	/**
	 * Returns null when no row matches or when reading fails, logging the exception in the second
	 * case. Any table other than "own_reports" is read with the quake_reports column set.
	 */
	public static QuakeReport findByWhere(String tableName, String where, String order) {
		Cursor cursor = DbManager.selectFirstOrdered(tableName, where, order);
		if (cursor == null)
			return null;
		try {
            if (tableName.equals("own_reports"))
                return readOwnReport(cursor);
            else
                return readQuakeReport(cursor);
		} catch (Exception ex) {
			DiagnosticReport.log("getByWhere failed on " + tableName + ", where=" + where + " " + ex);
			return null;
		} finally {
			DbManager.closeCursor(cursor);
		}
	}

    public static QuakeReport findOwnByQuakeId(int quakeId) {
        return findByWhere("own_reports", "quakeid=" + quakeId + " AND deleted=0", "");
    }

    /**
     * Expects the cursor on a row that has every column listed below; a missing column throws
     * IllegalArgumentException. A null cursor yields a report with default field values.
     */
    public static final QuakeReport readOwnReport(Cursor cursor)  {
        QuakeReport report = new QuakeReport();
        if (cursor != null) {
            report.rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            report.userId = cursor.getInt(cursor.getColumnIndexOrThrow("uid"));
            report.quakeId = cursor.getInt(cursor.getColumnIndexOrThrow("quakeid"));
            report.createdDate = cursor.getInt(cursor.getColumnIndexOrThrow("crdate"));
            report.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
            report.confirmed = cursor.getInt(cursor.getColumnIndexOrThrow("is_confirmed")) > 0;
            report.deleted = cursor.getInt(cursor.getColumnIndexOrThrow("deleted")) > 0;
            report.checked = cursor.getInt(cursor.getColumnIndexOrThrow("checked"));
            report.intensity = cursor.getInt(cursor.getColumnIndexOrThrow("intensity"));
            report.duration = cursor.getInt(cursor.getColumnIndexOrThrow("duration"));
            report.motion = cursor.getInt(cursor.getColumnIndexOrThrow("motion"));
            report.time = cursor.getInt(cursor.getColumnIndexOrThrow("time"));
            report.latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("lat"));
            report.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("lon"));
            report.magnitude = cursor.getDouble(cursor.getColumnIndexOrThrow("mag"));
            report.location = cursor.getString(cursor.getColumnIndexOrThrow("loc"));
            report.description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
            report.accessCode = cursor.getString(cursor.getColumnIndexOrThrow("accesscode"));
        }
        return report;
    }

    /**
     * Reads only a subset of columns, so time, createdDate, status, accessCode and the flags keep
     * their defaults.
     */
    public static final QuakeReport readQuakeReport(Cursor c) {
        QuakeReport report = new QuakeReport();
        if (c != null) {
            report.rowId = c.getLong(c.getColumnIndexOrThrow("_id"));
            report.userId = c.getInt(c.getColumnIndexOrThrow("uid"));
            report.quakeId = c.getInt(c.getColumnIndexOrThrow("quakeid"));
            report.deleted = c.getInt(c.getColumnIndexOrThrow("deleted")) > 0;
            report.intensity = c.getInt(c.getColumnIndexOrThrow("intensity"));
            report.latitude = c.getDouble(c.getColumnIndexOrThrow("lat"));
            report.longitude = c.getDouble(c.getColumnIndexOrThrow("lon"));
            report.magnitude = c.getDouble(c.getColumnIndexOrThrow("mag"));
            report.location = c.getString(c.getColumnIndexOrThrow("loc"));
            report.description = c.getString(c.getColumnIndexOrThrow("description"));
        }
        return report;
    }

    /**
     * Rejects coordinates out of range and treats exactly (0, 0) as unset. For example, lat 91
     * fails, and lat 0 with lon 0 fails.
     */
    public static boolean isValidLocation(QuakeReport quakeReport) {
        if (quakeReport.latitude < -90 || quakeReport.latitude > 90)
            return false;
        if (quakeReport.longitude < -180 || quakeReport.longitude > 180)
            return false;
        if (quakeReport.latitude == 0 && quakeReport.longitude == 0)
            return false;
        return true;
    }

    /**
     * Accepts a reported intensity up to 2.0 above the estimate. For example, an estimate of 3.5
     * gives a limit of 5.5, so intensity 5 passes and 6 is rejected.
     */
    public static boolean isPlausibleFor(QuakeReport quakeReport, Quake quake) {
        if (!isValidLocation(quakeReport))
            return false;
        double distance = AppUtils.calculateDistance(quakeReport.latitude,
                quakeReport.longitude, quake.lat, quake.lon);
        double minMagnForDistance = AppUtils.estimateMinMagnitude(quake.mag, quake.intensity, distance);
        if (quakeReport.intensity > minMagnForDistance + 2.0)
            return false;
        return true;
    }

    /**
     * Looser than isValidLocation: there is no range check, and any coordinate beyond ±0.1 degree
     * counts.
     */
    public static boolean hasLocation(QuakeReport qe) {
        return Math.abs(qe.latitude) > 0.1 || Math.abs(qe.longitude) > 0.1;
    }

	/**
	 * Each record is "uid$flag". A flag of 1 deletes from earthquakes, but only rows with
	 * felt_it=0; any other flag deletes from quake_reports. The return value counts records that
	 * removed at least one row. For example, "12$0@34$1" targets quake_reports uid=12 and
	 * earthquakes uid=34.
	 */
	public static int applyDeletedData(String deletedData) {
        DbManager.getInstance().openDatabase("parseDeletedData EQReports");
		String [] sReports = deletedData.split("@");
		// A string made only of separators, such as "@@", splits to an empty array.
		if (sReports.length == 0)
			return 0;
		int count = 0;
		for (int i = 0; i < sReports.length; i++) {
			String [] array = sReports[i].split("\\$");
			if (array.length != 2)
				continue;
			int uid = AppUtils.toInt(array[0]);
			// A uid that parses to 0 is skipped, so a whole table can never be matched by uid=0.
			if (uid == 0)
				continue;
			int isLink = AppUtils.toInt(array[1]);
			String where = "";
            String tableName = "quake_reports";
			if (isLink == 1) {
				where = "uid=" + uid + " AND felt_it=0";
				tableName = "earthquakes";
			}
			else
				where += "uid=" + uid;
			
			int deleted = DbManager.delete(tableName, where);
			if (deleted > 0) {
                count++;
                // Decremented for deletions in either table, including earthquakes.
                reportCount--;
            }
		}
        DbManager.getInstance().releaseDatabase("parseDeletedData");
		return count;
	}
	
	/**
	 * Each record needs exactly nine '$' fields in this order: uid, quakeid, time, lat, lon, loc,
	 * intensity, desc, mag. The returned count covers only inserts, because saveQuakeReport
	 * returns 0 for updates.
	 */
	public static int importQuakeReports(String data) {
        SQLiteDatabase db = DbManager.getInstance().openDatabase("R");
        if (db == null)
            return 0;

        db.beginTransaction();
        int count = 0;
        try {
            String[] eqs = data.split("@");
            for (int i = 0; i < eqs.length; i++) {
                String[] part = eqs[i].split("\\$");
                // Malformed records are skipped, not treated as errors.
                if (part.length != 9)
                    continue;
                int uid = AppUtils.toInt(part[0]);
                int quakeid = AppUtils.toInt(part[1]);
                int time = AppUtils.toInt(part[2]);
                double lat = AppUtils.toDouble(part[3]);
                // Records with out-of-range coordinates are dropped before saving.
                if (Math.abs(lat) > 90)
                    continue;
                double lon = AppUtils.toDouble(part[4]);
                if (Math.abs(lon) > 180)
                    continue;
                String loc = part[5];
                int intensity = AppUtils.toInt(part[6]);
                String desc = part[7];
                double mag = AppUtils.toDouble(part[8]);

                long ret = QuakeReport.saveQuakeReport(uid, quakeid, time, lat, lon, mag, intensity,
                        loc, desc);
                if (ret > 0) {
                    count++;
                }
            }
            // Without this call, endTransaction rolls back the transaction.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e("DB", "error during parse eqreports", ex);
            // Undoes the reportCount increments made during this call. The count then returns 0 to
            // match the rolled-back transaction.
            reportCount -= count;
            count = 0;
        } finally {
            // failures while ending the transaction are ignored
            try {
                db.endTransaction();
            } catch (Throwable ignored) {
            }
            DbManager.getInstance().releaseDatabase("R");
        }
        return count;
	}
	
	/**
	 * Soft-deletes by _id, and reports never saved (rowId 0) are ignored. status becomes 5 only
	 * when the report has a userId. The linked earthquake and its children by parentid then get
	 * felt_it reset to 0.
	 */
	public static void markDeleted(String tableName, QuakeReport report) {
		if (report.rowId > 0) {
			ContentValues values = new ContentValues();
			values.put("deleted", 1);
            if (report.userId > 0)
                values.put("status", 5);

			DbManager.update(tableName, "_id=" + report.rowId, values);

			if (report.quakeId > 0) {
				ContentValues cv = new ContentValues();
				cv.put("felt_it", 0);
				DbManager.update("earthquakes", "uid=" + report.quakeId + " OR parentid=" + report.quakeId, cv);
			}
		}
	}
}
