/*
 * Wraps one shared SQLite database behind a lazily created singleton with reference counting.
 * openDatabase takes a reference and opens the handle for the first user, and releaseDatabase
 * gives one back and closes the handle when the count reaches zero. The static query helpers build
 * SQL text and return cursors that still hold their reference, so callers must finish with
 * closeCursor. checkHealth runs integrity, schema, count and duplicate-uid checks. refreshDbState
 * and repair set the migrating or repairing flag and take the write lock, which makes openDatabase
 * return null while the file is checked or rebuilt; repairDatabase keeps locations, own reports
 * and media across the rebuild.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.garmetec.garmetec.MyApplication;

import app.helpers.DiagnosticReport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

public class DbManager {
	
	/**
	 * Number of references currently taken through openDatabase and not yet given back through
	 * releaseDatabase; the handle is closed when it drops to zero.
	 */
	public final AtomicInteger openCount = new AtomicInteger();
	
	/**
	 * Returns null when no row matches; otherwise the cursor is already on the first row and holds
	 * one open reference that closeCursor must release.
	 */
	public static Cursor selectFirst(String table, String whereClause) { return safeSelect("*", table, whereClause, "", 1, 0, true); }
	public static Cursor selectFirstOrdered(String table, String whereClause, String ordering) { return safeSelect("*", table, whereClause, ordering, 1, 0, true); }	
	/**
	 * key names the column that points a child row at its parent's uid; child_count is added to
	 * the returned row.
	 */
	public static Cursor selectFirstWithCount(String table, String key, String where, String relationWhereClause) { return safeSelectWithRelationCount("*", table, key, where, relationWhereClause, "", 1, 0, true); }
	
	/**
	 * Returns null on a null result, on zero rows or on any exception, closing and releasing the
	 * cursor first. A non-null result keeps its reference for the caller, and with expectOne it is
	 * positioned on the first row.
	 */
	public static Cursor safeSelectWithRelationCount(String columns, String table, String key, String selection, String relationWhereClause, String ordering, int limit, int offset, boolean expectOne) {
		Cursor c = null;
		try {
			c = selectWithRelationCount(columns, table, key, selection, relationWhereClause, ordering, limit, offset);
			if (c == null) return null;
			if (c.getCount() == 0) { closeCursor(c); return null;}
			if (expectOne) {
				if (!c.moveToFirst()) { closeCursor(c); return null; }
			}

			return c;
		} catch (Exception e) {
			DiagnosticReport.log("safeSelectWithRelationCount failed on " + table + " WHERE " + selection + e );
			closeCursor(c);
			return null;
		}
	}

	// used in DbManager.initialize and for backup/restore
	private static DatabaseHelper helper;
	// guard openDatabase during migration and repair
	private final AtomicBoolean migrating = new AtomicBoolean(false);
	private final AtomicBoolean repairing = new AtomicBoolean(false);
	// repair and migration take the write lock, openDatabase the read lock
	private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * Static guard so that only one refreshDbState runs at a time.
	 */
	private static final AtomicBoolean refreshing = new AtomicBoolean(false);
    // main db
	private SQLiteDatabase database;

    public enum HealthStatus {
        OK,
        CORRUPTED,
        ERROR
    }

	/**
	 * Probes a handful of columns, so a table created from an older definition without them fails
	 * the check.
	 */
	private static boolean hasExpectedSchema(SQLiteDatabase db) {
		return hasColumn(db, "earthquakes", "uid")
				&& hasColumn(db, "earthquakes", "magtype")
				&& hasColumn(db, "volcanoes", "uid")
				&& hasColumn(db, "news", "uid")
				&& hasColumn(db, "tsunami_alerts", "alert_level");
	}

	/**
	 * where and order are pasted into the SQL verbatim and no bind arguments are used, so callers
	 * must pass complete SQL fragments. Example: ("COUNT(*)", "earthquakes", "parentid=0", "", 0,
	 * 0) builds "SELECT COUNT(*) FROM earthquakes WHERE parentid=0".
	 */
	private static Cursor rawSelect(String columns, String table, String where, String order, int limit, int offset) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("SELECT ");
		stringBuilder.append(columns);
		stringBuilder.append(" FROM ");
		stringBuilder.append(table);
		if (where != null && !where.isEmpty()) {
			stringBuilder.append(" WHERE ");
			stringBuilder.append(where);
		}
		if (order != null && !order.isEmpty()) {
			stringBuilder.append(" ORDER BY ");
			stringBuilder.append(order);
		}

		if (limit > 0) {
			stringBuilder.append(" LIMIT ");				
			stringBuilder.append(limit);
			stringBuilder.append(" ");
				
			if (offset > 0) {
				stringBuilder.append("OFFSET ");						
				stringBuilder.append(offset);
				stringBuilder.append(" ");				
			}
		} else if (offset > 0) {
			stringBuilder.append(" LIMIT -1 OFFSET ");						
			stringBuilder.append(offset);
			stringBuilder.append(" ");						
		}

		String sql = stringBuilder.toString();

        // getDatabase takes a reference, and a returned cursor keeps it until closeCursor.
        final SQLiteDatabase dba = getInstance().getDatabase();
		if (dba==null) {
			DiagnosticReport.log("DB null in SELECT " + columns + " FROM " + table + " WHERE " + where);			
			return null;
		}

		try {
			return dba.rawQuery(sql, null);
		} catch (Exception e) {
            // The query failed, so no cursor will carry the reference back; it is released here.
            final DbManager db1 = getInstance();
            db1.releaseDatabase("");
			DiagnosticReport.log("DB null in SELECT " + columns + " FROM " + table + " WHERE " + where+" "+e);
		}
		return null;		
	}
	
	/**
	 * Self-join that counts, for each row p, the rows of the same table whose key column equals
	 * p.uid, leaving out rows that point at themselves. Example with key parentid: rows with
	 * parentid 5 and uids 6 and 7 give the row with uid 5 a child_count of 2. Rows without
	 * children get 0 through COALESCE on the LEFT JOIN.
	 */
	private static Cursor selectWithRelationCount(String columns, String table, String key, String selection, String relationWhereClause, String ordering, int limit, int offset) {
		// Both sides of the join expose the key column, so each bare occurrence of it in the
		// caller's selection, ordering and columns is prefixed with p. to avoid an ambiguous name.
		String qSelection = qualifyColumn(selection, key, "p");
		String qOrdering = qualifyColumn(ordering, key, "p");
		String qColumns = columns == null ? null : qualifyColumn(columns.trim(), key, "p");

		StringBuilder stringBuilder = new StringBuilder();

		// Overrides the qualified list when the caller asks for all columns, so only the parent's
		// columns plus child_count are returned.
		if (columns == null || columns.trim().isEmpty() || "*".equals(columns.trim())) qColumns = "p.*";

		stringBuilder.append("SELECT ");
		stringBuilder.append(qColumns);
		stringBuilder.append(", COALESCE(c.cnt,0) AS child_count ");
		stringBuilder.append("FROM ");
		stringBuilder.append(table);
		stringBuilder.append(" AS p ");

		stringBuilder.append("LEFT JOIN (");
		stringBuilder.append(" SELECT ch.");
		stringBuilder.append(key); stringBuilder.append(" AS ");
		stringBuilder.append(key); stringBuilder.append(",COUNT(*) AS cnt ");
		stringBuilder.append(" FROM ");
		stringBuilder.append(table);
		stringBuilder.append(" AS ch ");
		stringBuilder.append(" WHERE ch.");
		stringBuilder.append(key); stringBuilder.append(" != ch.uid ");

		// Inserted inside the subquery, where only the alias ch is in scope, so this clause
		// filters which children are counted.
		if (relationWhereClause != null && !relationWhereClause.trim().isEmpty()) {
			stringBuilder.append("AND (");
			stringBuilder.append(relationWhereClause.trim());
			stringBuilder.append(") ");
		}

		stringBuilder.append( " GROUP BY ch.");
		stringBuilder.append(key); stringBuilder.append(") AS c ON c.");
		stringBuilder.append(key); stringBuilder.append("=p.uid ");

		if (qSelection != null && !qSelection.trim().isEmpty()) {
			stringBuilder.append("WHERE ");
			stringBuilder.append(qSelection.trim());
			stringBuilder.append(" ");
		}

		if (qOrdering != null && !qOrdering.trim().isEmpty()) {
			stringBuilder.append("ORDER BY ");
			stringBuilder.append(qOrdering.trim());
			stringBuilder.append(" ");
		}

		if (limit > 0) {
			stringBuilder.append(" LIMIT ");				
			stringBuilder.append(limit);
			stringBuilder.append(" ");

			if (offset > 0) {
				stringBuilder.append("OFFSET ");						
				stringBuilder.append(offset);
				stringBuilder.append(" ");				
			}
		} else if (offset > 0) {
			stringBuilder.append(" LIMIT -1 OFFSET ");						
			stringBuilder.append(offset);
			stringBuilder.append(" ");						
		}

		String sql = stringBuilder.toString();

        // Unlike rawSelect this calls openDatabase directly, but it likewise leaves one reference
        // on the returned cursor.
        final SQLiteDatabase dba = getInstance().openDatabase("");
		if (dba==null) {
			Log.e("TEST", "could not get DB during selectWithRelationCount");
			return null;
		}

		try {
			return dba.rawQuery(sql, null);
		} catch (Exception e) {
            final DbManager db1 = getInstance();
            db1.releaseDatabase("SELECT with relation count");
			Log.e("DB", "selectWithRelationCount error", e);
		}
		return null;		
	}
	
	/**
	 * Returns the number of rows changed, or 0 when no database is available or the update throws.
	 * The error text is kept in DiagnosticReport.lastDbError, which then makes checkHealth report
	 * ERROR.
	 */
	public static int update(String table, String whereClause, ContentValues values) {
        final SQLiteDatabase db = getInstance().openDatabase("");
		if (db == null) return 0;
		try {
			return db.update(table, values, whereClause, null);
		} catch (Exception e) {
			DiagnosticReport.lastDbError = "update failed " + table + " " + whereClause + " " + e;
		} finally {
            getInstance().releaseDatabase("");
		}
		return 0;		
	}

	/**
	 * Copies every row into ContentValues without its _id, so restored rows get fresh ids. On a
	 * failure it returns whatever rows were read before the error, possibly none.
	 */
	static List<ContentValues> backupTable(SQLiteDatabase db, String table) {
		List<ContentValues> rows = new ArrayList<>();
		Cursor c = null;
		try {
			c = db.query(table, null, null, null, null, null, null);
			while (c.moveToNext()) {
				ContentValues values = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(c, values);
				values.remove("_id");
				rows.add(values);
			}
		} catch (Exception e) {
			Log.e("TEST", "backupTable failed for " + table, e);
		} finally {
			if (c != null) {
				try { c.close(); } catch (Throwable ignored) {}
			}
		}
		return rows;
	}

	/**
	 * Counts the quakes of the last load.
	 */
	public static HealthStatus checkHealth() { return checkHealth(true); }

	/** countLastLoad false (the check right after a refill): the quakes of a load still running, or of one into the old database, are not counted. */
	public static HealthStatus checkHealth(boolean countLastLoad) {
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
          db = getInstance().openDatabase("H");
            if (db == null) {
                DiagnosticReport.log("hlth: cant op DB");
                return HealthStatus.CORRUPTED;
            }

            c = db.rawQuery("PRAGMA integrity_check", null);

            if (!c.moveToFirst()) return HealthStatus.ERROR;

            String result = c.getString(0);
            if (!"ok".equalsIgnoreCase(result)) {
                DiagnosticReport.log("DB ck: " + result);
                return HealthStatus.CORRUPTED;
            }
            // Closed directly rather than with closeCursor, because closeCursor would also release
            // a reference, and the one "H" reference is released once in finally.
            c.close();
			c = null;

			if (!hasExpectedSchema(db)) return HealthStatus.ERROR;
            
			// A non-empty lastDbError left by a failed insert, update or delete is enough to
			// report ERROR.
			if (!DiagnosticReport.lastDbError.isEmpty()) return HealthStatus.ERROR;
            
            if (MyApplication.hasVolcanoes()) {

                // A volcano count above 3000 is treated as corruption. Once
                // MyApplication.getBoolPref("volcanoFileLoaded") holds, a count below 2500 is too.
                if ((count("volcanoes", "") > 3000)||(MyApplication.getBoolPref("volcanoFileLoaded")&&(count("volcanoes", "")<2500))) {
                DiagnosticReport.log("health: v ct ! epx rg");
                return HealthStatus.CORRUPTED;
                }
                else if (hasDuplicateUid("volcanoes", "uid")) {
                    DiagnosticReport.log("hlth: dup V UID");
                    return HealthStatus.CORRUPTED;
                }
            }

            if (hasDuplicateUid("earthquakes", "uid")) {
                DiagnosticReport.log("hlth: dup EQ UID");
                return HealthStatus.CORRUPTED;
            }

            // Minimum magnitude shown; the low-count check below applies only while it is under
            // 5.0.
            double stepSpeed = MyApplication.getMinMagShown();
            // Top-level quakes that are not marked deleted. Example: last load 20 minutes ago,
            // minimum magnitude 2.5 and 4 such quakes gives CORRUPTED.
            int eqCount = count("earthquakes", "parentid=0 AND deleted=0");
            // too few top-level quakes within an hour after the last load
            if (countLastLoad && DiagnosticReport.lastQuakeLoadTime > 0 && (System.currentTimeMillis() - DiagnosticReport.lastQuakeLoadTime) < 60 * 60 * 1000 && stepSpeed < 5.0 && eqCount < 10)
                return HealthStatus.CORRUPTED;

            if (hasDuplicateUid("news", "uid")) {
                DiagnosticReport.log("hlth: dup ns UID");
                return HealthStatus.CORRUPTED;
            }
            if (hasDuplicateUid("faults", "uid")) {
                DiagnosticReport.log("hlth: dup ft UID");
                return HealthStatus.CORRUPTED;
            }
            if (hasDuplicateUid("pboundaries", "uid")) {
                DiagnosticReport.log("hlth: dup pb UID");
                return HealthStatus.CORRUPTED;
            }
            if (hasDuplicateUid("tsunami_alerts", "uid")) {
                DiagnosticReport.log("hlth: dup ts");
                return HealthStatus.CORRUPTED;
            }

            return HealthStatus.OK;

        } catch (SQLiteDatabaseCorruptException e) {
            DiagnosticReport.log("hlth detd cor" + e);
            return HealthStatus.CORRUPTED;
        } catch (Exception e) {
            DiagnosticReport.log("hlth ck f " + e);
            return HealthStatus.ERROR;
        } finally {
            if (c != null) {
                try { c.close(); } catch (Throwable ignored) {}
            }
            // db is set only when openDatabase succeeded, so the "H" reference is released only
            // when it was taken.
            if (db != null) {
                try { getInstance().releaseDatabase("H"); } catch (Throwable ignored) {}
            }
        }
    }
	
	/**
	 * Same contract as update: rows deleted, or 0 with the error stored in lastDbError.
	 */
	public static int delete(String table, String whereClause) {
        final SQLiteDatabase db = getInstance().openDatabase("");
		if (db == null) return 0;
		try {
			return db.delete(table, whereClause, null);
		} catch (Exception e) {
			DiagnosticReport.lastDbError = "delete failed " + table + " " + whereClause + " " + e;
			return 0;
		} finally {
            DbManager.getInstance().releaseDatabase("");
		}
	}

	/**
	 * Closes and forgets the handle without touching openCount; openDatabase calls it just before
	 * repairDatabase.
	 */
	private void closeDatabase() {	
		try {
			if (database != null && database.isOpen()) database.close();
		} catch (Exception ignored) {}
		database = null;
	}
	
	/**
	 * Returns 0 both for no matching rows and for a failed query. closeCursor in finally releases
	 * the reference rawSelect took, and does nothing when rawSelect returned null.
	 */
	public static int count(String table, String whereClause) {
		Cursor c= null;	
		try {
			 c = rawSelect("COUNT(*)", table, whereClause, "", 0, 0);

			if (c != null && c.moveToFirst())
				return c.getInt(0);
			else 
				return 0;
		} catch (Exception e) {
			DiagnosticReport.log("DBManager: count failed for ="+table+ " " + whereClause+e);
		}
		finally {
			closeCursor(c);
		}
		return 0;
	}
	
	/**
	 * Opens through the helper directly and so bypasses openCount. It returns true straight away
	 * when the version and columns match and no repair is pending. With allowFullRepair it first
	 * tries resetting the earthquake tables when MyApplication reports a repair, then rebuilds the
	 * whole file. An exception anywhere leads to the same rebuild when repair is allowed.
	 */
	private boolean ensureDbReady(boolean allowFullRepair) {
		try {
			SQLiteDatabase db = openWritableDatabase();
			// Ready only if the schema is current and MyApplication.isDbRepairing() is false. Otherwise,
			// without full repair, this reports not ready.
			if (isSchemaCurrent(db) && MyApplication.isDbRepairing()==false) return true;
			if (!allowFullRepair) return false;
			try {
                if (MyApplication.isDbRepairing()) {
                helper.resetEarthquakeTables(db);
                if (isSchemaCurrent(db)) return true;
                }
            } catch (Throwable t) {
                DiagnosticReport.log("DB: partialUpgrade failed, will repair: " + t);
            }
			// Called under refreshDbState's write lock. repairDatabase takes no lock itself.
			if (!repairDatabase()) return false;
			// repairDatabase closes its own handle, so the schema is checked on a fresh one.
			db = openWritableDatabase();
			return isSchemaCurrent(db);
		} catch (Throwable t) {
			DiagnosticReport.log("DB: ensureDbReady failed: " + t);
			if (!allowFullRepair) return false;
			if (!repairDatabase()) return false;
			try {
				SQLiteDatabase db = openWritableDatabase();
				return isSchemaCurrent(db);
			} catch (Throwable t2) {
				DiagnosticReport.log("DB: ensureDbReady still failing after repair: " + t2);
				return false;
			}
		}
	}

	/**
	 * Synchronized on the class, the same monitor as initialize, so concurrent first calls create
	 * only one instance.
	 */
	public static synchronized DbManager getInstance() {	
		if (instance==null) initialize();
		return instance;
	}
	
	private static boolean hasColumn(SQLiteDatabase db, String table, String column) {
		Cursor c = null;
		try {
			c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
			int nameIdx = c.getColumnIndex("name");
			while (c.moveToNext()) {
				String name = c.getString(nameIdx);
				if (column.equalsIgnoreCase(name)) return true;
			}
		} finally {
			if (c != null) {
				try { c.close(); } catch (Throwable ignored) {}
			}
		}
		return false;
	}

	/**
	 * True when any value of the column occurs more than once; LIMIT 1 stops at the first repeated
	 * value. A failed query returns false, which checkHealth treats as no duplicates.
	 */
	private static boolean hasDuplicateUid(String table, String uid) {
		Cursor c = null;
		SQLiteDatabase dba = null;
		try {
            dba = getInstance().openDatabase("");
			if (dba == null) return false;
			String sql = "SELECT " + uid + ", COUNT(*) AS cnt FROM " + table
					+ " GROUP BY " + uid + " HAVING cnt > 1 LIMIT 1";
			c = dba.rawQuery(sql, null);
			return c != null && c.moveToFirst();
		} catch (Throwable e) {
			Log.e("TEST", "duplicate UID check failed on " + table, e);
			// closeCursor releases only for a non-null cursor, so the reference is given back here
			// when the query threw before a cursor existed.
			if (c == null && dba != null) getInstance().releaseDatabase("");
			return false;
		} finally {
			closeCursor(c);
		}
	}
	
	/**
	 * Creates the instance and its helper once; a later call returns without doing anything.
	 */
	public static synchronized void initialize() {
		if (instance != null) return;

		MyApplication application = MyApplication.getInstance();
		// Thrown when MyApplication.getInstance() yields null. initialize is synchronized and does nothing
		// once an instance exists.
		if (application == null) throw new IllegalStateException("DBManager init before Application");

		instance = new DbManager();
		helper = new DatabaseHelper(application);

		// Write-ahead logging is requested; if enabling it fails, the default journal mode stays
		// in place.
		try { helper.setWriteAheadLoggingEnabled(true); } catch (Throwable ignored) {}
	}
	
	public static long insert(String table, ContentValues values) {
		return insertWithConflict(table, values, SQLiteDatabase.CONFLICT_FAIL);
	}
	
	/**
	 * Returns the row id from SQLite, or 0 when no database is available or the insert throws,
	 * with the error stored in lastDbError. The reference is released in finally either way.
	 */
	public static long insertWithConflict(String table, ContentValues values, int conflictAlgorithm) {
        final SQLiteDatabase dba = getInstance().openDatabase("");
		if (dba==null) return 0;
		try {
			return dba.insertWithOnConflict(table, null, values, conflictAlgorithm);
		} catch (Exception e) {
			DiagnosticReport.lastDbError =  "insert failed " + table + " " + e;
		} finally {
            DbManager.getInstance().releaseDatabase("");
		}
		return 0;
	}

	/**
	 * Requires schema version exactly 4 as well as the probed columns.
	 */
	private boolean isSchemaCurrent(SQLiteDatabase db) {
		if (db == null || !db.isOpen()) return false;
		int targetVer=4;
		if (db.getVersion() != targetVer) return false;
		return hasExpectedSchema(db);
	}
	
	/**
	 * Reads all matching rows in order with offset 0. expectOne is false, so the cursor starts
	 * before the first row and the moveToNext loop visits every row. The result is empty when
	 * nothing matches or on error, and rows mapped to null are skipped.
	 */
	public static List loadList(String table, String selection, String ordering, int limit, RowMapper mapper) {
		List result = new ArrayList();
		Cursor c = null;
		try {
			c = safeSelect("*", table, selection, ordering, limit, 0, false);
			if (c!=null) {
				while (c.moveToNext()) {
				    Object o = mapper.mapRow(c);
				    if (o != null) result.add(o);
				}
			}	
		} catch (Exception e) {
			DiagnosticReport.log("DBManager: loadList failed for ="+table+ " " + selection+e);
		} finally {
			closeCursor(c);
		}
		return result;
	}
	
	/**
	 * Does not touch openCount; ensureDbReady uses it while the write lock keeps openDatabase out.
	 */
	private SQLiteDatabase openWritableDatabase() {
		if (helper==null)
		helper = new DatabaseHelper(MyApplication.getInstance());
		return helper.getWritableDatabase();
	}

	// prefixes standalone occurrences of key with the table alias
	private static String qualifyColumn(String sel, String key, String alias) {
		if (sel == null || sel.trim().isEmpty()) return sel;

		String q = Pattern.quote(key);
		String regex = "(?i)(?<![\\w.])" + q + "(?![\\w.])";

		return sel.replaceAll(regex, alias + "." + key);
	}

	/**
	 * Column positions looked up once per cursor. Any column the cursor lacks gets -1; for example
	 * childCountIndex is -1 unless the cursor came from the relation-count query.
	 */
	public static final class ColumnIndexes {
		final int uidIndex, deletedIndex, feltItIndex, reportsIndex, parentidIndex, sourceidIndex, volcanoIndex, onwaterIndex, timeIndex, volcanodistIndex;
		final int latIndex, lonIndex, intensityIndex, magIndex, magtypeIndex, dIndex, locIndex, shortlocationIndex, urlIndex, srcIndex, countryIndex, childCountIndex;

		public ColumnIndexes(Cursor c) {
			uidIndex              = c.getColumnIndex("uid");
			deletedIndex          = c.getColumnIndex("deleted");
			feltItIndex          = c.getColumnIndex ("felt_it");			
			parentidIndex = c.getColumnIndex("parentid");			
			reportsIndex          = c.getColumnIndex("reports");
			sourceidIndex = c.getColumnIndex("sourceid");
			volcanoIndex   = c.getColumnIndex("volcano");
			onwaterIndex   = c.getColumnIndex("onwater");
			timeIndex             = c.getColumnIndex("time");
			latIndex              = c.getColumnIndex("lat");
			lonIndex              = c.getColumnIndex("lon");
			intensityIndex        = c.getColumnIndex("intensity");
			magIndex              = c.getColumnIndex("mag");
			magtypeIndex          = c.getColumnIndex("magtype");
			dIndex                = c.getColumnIndex("d");
			volcanodistIndex           = c.getColumnIndex("volcanodist");
			locIndex              = c.getColumnIndex("loc");
			shortlocationIndex    = c.getColumnIndex("shortlocation");
			urlIndex              = c.getColumnIndex("url");
			srcIndex              = c.getColumnIndex("src");
			countryIndex             = c.getColumnIndex("country");
			childCountIndex	      = c.getColumnIndex ("child_count");			
		}
	}
	
	public interface RowMapper {
	    Object mapRow(Cursor c);
	}

	/**
	 * Always use this, not Cursor.close, for cursors from the select helpers, since it also
	 * releases the reference they hold.
	 */
	public static void closeCursor(Cursor c) { closeCursorAndRelease(c, ""); }
	
	/**
	 * Releases one reference whenever c is non-null, even if the cursor was already closed, so it
	 * must be called exactly once per cursor.
	 */
	public static void closeCursorAndRelease(Cursor c, String callerInfo) {
		if (c != null) {
			try {
				if (!c.isClosed()) c.close();
			} catch (Throwable ignored) {}
			try {
				final DbManager db1 = getInstance();
				db1.releaseDatabase(callerInfo);
			} catch (Throwable ignored) {}
		}
	}
	
	/**
	 * Inserts all rows in one transaction with CONFLICT_REPLACE. An exception skips
	 * setTransactionSuccessful, so endTransaction rolls back every row of that table.
	 */
	static void restoreTable(SQLiteDatabase db, String table, List<ContentValues> rows) {
		if (rows == null || rows.isEmpty()) return;
		db.beginTransaction();
		try {
			for (ContentValues values : rows) {
				db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			DiagnosticReport.log("restoreTable failed for " + table + " " + e);
		} finally {
			try { db.endTransaction(); } catch (Throwable ignored) {}
		}
	}

	/**
	 * Returns null for a null result, zero rows or an exception. Empty and failed cursors are
	 * closed and released first. With expectOne the cursor sits on the first row; otherwise it
	 * sits before it.
	 */
	public static Cursor safeSelect(String columns, String table, String selection, String ordering, int limit, int offset, boolean expectOne) {
		Cursor c = null;
		try {
			c = rawSelect(columns, table, selection, ordering, limit, offset);

			if (c ==null) {DiagnosticReport.log("DB safeSelect null: " + table + " WHERE "+selection);return null;}
			
			if (c.getCount() == 0) { closeCursor(c); return null;}

			if (expectOne&&!c.moveToFirst()) { closeCursor(c); return null; }

			return c;
		} catch (Exception e) {
			DiagnosticReport.log("DB safeSelect e: " + table + " WHERE "+selection+e );
			closeCursor(c);
			return null;
		}
	}

	/**
	 * The cursor is already on the first row, so a loop that starts with moveToNext would skip
	 * that row.
	 */
	public static Cursor selectFirstRows(String columns, String table, String whereClause, String ordering, int limit) {
		return safeSelect(columns, table, whereClause, ordering, limit, 0, true);
	}

	public interface ProgressListener {
	    boolean shouldContinue(int processed, int total);
	}

	public void setListener(ProgressListener listener) { this.listener = listener; }

	/**
	 * The flags are claimed in this order and each early return clears the ones already taken.
	 * While migrating is set, openDatabase returns null to every caller.
	 */
	public void refreshDbState(boolean repair) {

		// One refresh at a time; refreshing is cleared again when this call ends.
		if (!refreshing.compareAndSet(false, true)) return;
		if (!migrating.compareAndSet(false, true)) { refreshing.set(false); return; }
		if (repairing.get()) { migrating.set(false); refreshing.set(false); return; }

		// openDatabase holds the read lock only while it runs, so this waits for open calls in
		// progress but not for holders of the handle.
		lock.writeLock().lock();
		try {
			// With repair requested and the database already healthy, nothing changes; finally
			// still clears the lock and flags.
			if (repair && MyApplication.isDbHealthy()) return;

			if (ensureDbReady(true)) MyApplication.putIntPref("dbStateCode", 0b111111);
			else MyApplication.putIntPref("dbStateCode", -1);
		} finally {
			lock.writeLock().unlock();
			migrating.set(false);
			refreshing.set(false);
		}
	}
	
	// PROGRESS APIs
	public ProgressListener listener;

	/**
	 * Synchronized with openDatabase so that the count and the handle change together. Example: a
	 * release at count 0 gives -1, which is logged and reset to 0, and the handle is then closed.
	 * The field keeps the closed handle, and openDatabase checks isOpen before reusing it.
	 */
	public synchronized void releaseDatabase(String callerInfo) {
		int remaining = openCount.decrementAndGet();
		if (remaining < 0) {
			DiagnosticReport.log("close underflow (" + callerInfo + "), repairing to 0");
			openCount.set(0);
			remaining = 0;
		}
		if (remaining == 0) {
			try {
				if (database != null && database.isOpen()) database.close();
			} catch (Throwable t) {
				DiagnosticReport.log("closeDatabase error (" + callerInfo + ") " + t);
				MyApplication.putLongPref("lastErrorCondTS", System.currentTimeMillis());
			}
		}
	}

	/**
	 * Takes a reference like openDatabase and must be paired with releaseDatabase or closeCursor.
	 */
	public synchronized SQLiteDatabase getDatabase() { return openDatabase(""); }

	// opens the shared DB with reference counting
	public synchronized SQLiteDatabase openDatabase(String callerInfo) {
		// No reference is taken here, so a null result must not be released.
		if (migrating.get() || repairing.get()) {
			Log.w("TEST", "openDatabase skipped during migrate/repair (" + callerInfo + ")");
			return null;
		}

		lock.readLock().lock();
		try {
			// reset a stale counter when the DB handle is gone
			if (openCount.get()>0&&(database == null || !database.isOpen())) {DiagnosticReport.log("DB Counter>0 but DB null/closed. Resetting counter. tag=" + callerInfo);openCount.set(0);}

			// The first reference opens the handle; later ones share it.
			int current = openCount.incrementAndGet();

			if (current == 1) {

				if (helper==null) helper = new DatabaseHelper(MyApplication.getInstance());

				try {database = helper.getWritableDatabase();} 
				catch (SQLiteException | IllegalStateException e) { 
					DiagnosticReport.log("getWritableDatabase() failed, attempting repair. tag=" + callerInfo + " " + e); 
					// Undoes this call's increment before trying a repair.
					if (openCount.decrementAndGet() < 0) openCount.set(0);

					// Only the thread that wins the flag runs repairDatabase; the others skip
					// straight to the retry.
					if (repairing.compareAndSet(false, true)) {
						try {closeDatabase();repairDatabase();} 
						catch (Exception e2) {
                            DiagnosticReport.log("repairDatabase() failed. tag=" + callerInfo + " "+ e2);
                        }
						finally {repairing.set(false);}
					}
					
					// A refresh or repair started by another thread in the meantime; the count is
					// already undone, so the caller just gets null.
					if (migrating.get() || repairing.get()) return null;

					try {
						if (helper==null) helper = new DatabaseHelper(MyApplication.getInstance());
						database = helper.getWritableDatabase();
						// Set to 1 rather than incremented, because repairDatabase reset the count
						// to 0.
						openCount.set(1);
					} catch (Exception e2) {
						if (MyApplication.debugLevel>1) DiagnosticReport.log("Retry getWritableDatabase() failed after repair. tag=" + callerInfo + " " + e2);
						openCount.set(0);
						return null;
					}
				}

				if (database == null || !database.isOpen()) {
					if (MyApplication.debugLevel>1) DiagnosticReport.log("getWritableDatabase() returned null/closed. tag=" + callerInfo);
					if (openCount.decrementAndGet() < 0) openCount.set(0);
					return null;
				}
			}

			// Also covers later users, count above 1, when the shared handle was closed under
			// them.
			if (database == null || !database.isOpen()) {
				DiagnosticReport.log("Open path ended with null/closed DB. tag=" + callerInfo);
				if (openCount.decrementAndGet() < 0) openCount.set(0);
				return null;
			}

			return database;

		} catch (RuntimeException e) {
			if (openCount.decrementAndGet() < 0) openCount.set(0);
			DiagnosticReport.log("runtime error in openDatabase (" + callerInfo + ") " + e);
			MyApplication.putLongPref("lastErrorCondTS", System.currentTimeMillis());

			return null;
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Returns false at once if another repair holds the flag. The flag makes openDatabase return
	 * null, and the write lock waits for open calls in progress.
	 */
	public boolean repair() {
		if (repairing.compareAndSet(false, true) == false) return false;

		lock.writeLock().lock();
		try { return repairDatabase();	} 
		finally {
			lock.writeLock().unlock();
			repairing.set(false);
		}
	}

	// deletes and recreates the database, keeping locations, own reports and media
	private boolean repairDatabase() {
        final Context ctx = MyApplication.getInstance();
        MyApplication.putIntPref("dbStateCode", -1);

        // ensure closed
        try { if (database != null) { if (database.isOpen()) database.close(); } } catch (Throwable ignored) {}
        database = null;
        openCount.set(0);
		// 1) backup what we can
		List<ContentValues> locations =null;
		List<ContentValues> ownReports = null;
		List<ContentValues> media = null;
		SQLiteDatabase dbSrc = null;
		try {
            helper = new DatabaseHelper(ctx);
            dbSrc = helper.getReadableDatabase();
			locations = backupTable(dbSrc, "locations");
			ownReports = backupTable(dbSrc, "own_reports");
			media = backupTable(dbSrc, "media");				
		} catch (Exception e) {
			DiagnosticReport.log("repairDatabase: backup failed, continuing with empty backup " + e);
		} finally {
			if (dbSrc != null && dbSrc.isOpen()) { try { dbSrc.close(); } catch (Throwable ignored) {} }
			database = null;
            openCount.set(0);
			dbSrc = null;
		}

		// 2) close our DB handles so file can be removed safely
		try {if (helper != null) helper.close();} catch (Throwable ignored) {}

		// 3) delete the database + sidecars
		boolean deleted = ctx.deleteDatabase("voldis.db");

		// remove leftover WAL/SHM files if they exist
		File dbFile = ctx.getDatabasePath("voldis.db");
		// The results of these deletes are not checked.
		new File(dbFile.getPath() + "-wal").delete();
		new File(dbFile.getPath() + "-shm").delete();

		// 4) recreate DB and restore backup
		boolean ok = false;
		SQLiteDatabase db = null;
		try {
            helper = new DatabaseHelper(ctx);
            db = helper.getWritableDatabase();
			// ok is decided by the schema check alone, before the restore.
			ok = hasExpectedSchema(db);
			
			// restore user data in best-effort mode
			restoreTable(db, "locations", locations);
			restoreTable(db, "own_reports", ownReports);
			restoreTable(db, "media", media);

		} catch (Exception e) {
			DiagnosticReport.log("repairDatabase: error recreating/restoring DB " + e);
		} finally {
            if (db != null && db.isOpen()) { try { db.close(); } catch (Throwable ignored) {} }
            database = null;
            openCount.set(0);
		}

		try{
			MyApplication.resetDataState();
		} catch (Exception e) {
			DiagnosticReport.log("repairDatabase: failed to reset internal flags " + e);
		}

		// False if the old file could not be deleted, even when the new schema is in place. ok
		// reflects only the schema check, not whether the restore succeeded. Success marks the
		// database healthy again, so that scheduleWork runs the loads that refill it.
		if (deleted && ok) MyApplication.putIntPref("dbStateCode", 0b111111);
		return deleted && ok;
	}

	private static DbManager instance;

}
