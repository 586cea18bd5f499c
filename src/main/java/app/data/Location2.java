/*
 * Holds one saved location with its alert and list filters and maps it to and from the locations
 * table. Static methods read rows, switch single flag columns by row id, and insert or update a
 * whole instance. Instance methods join the stored limits with app-wide ones from QuakeConfig and
 * MyApplication, raising magnitude limits to a floor and capping distance.
 */
package app.data;

import app.activity.QuakeConfig;

import android.content.ContentValues;
import android.database.Cursor;

import com.garmetec.garmetec.MyApplication;

public class Location2 {

    /**
     * Mutable static; each new instance copies its current value into minMag.
     */
    public static double defaultMinMag = 3.0;
    /**
     * Floors for the list magnitude: altLimit applies when MyApplication.isEntitled() is true,
     * baseLimit otherwise.
     */
    public static final double baseLimit = QuakeConfig.proMaxMagnitude;
    public static final double altLimit = QuakeConfig.proMinMagnitude;
    public long rowId = 0;
    public String name;
    public boolean alertOn = true;
    public boolean shown = true;
    public boolean showInList = true;
    public double minMag = defaultMinMag;
    public double minMagList = 2.0;
    /**
     * Private, read through getMaxDist, effectiveMaxDist and maxDistInUnits.
     */
    private double maxDist = 100.0;
    public double lat = 0;
    public double lon = 0;

    public static void deleteById(long id) {
        DbManager.delete("locations", "_id=" + id);
    }

    public static void setAlertOn(long id, boolean alertOn) {
        ContentValues cv = new ContentValues();
        cv.put("alerton", alertOn ? 1 : 0);
        DbManager.update("locations", "_id=" + id, cv);
    }

    public static Location2[] loadAll() {
        return loadList(false);
    }

    /**
     * Unsorted lists come from LocationCache; sorted ones are read from the table ordered by name.
     */
    public static Location2[] loadList(boolean sorted) {
        if (!sorted) {
            return LocationCache.loadLocations(MyApplication.getInstance());
        }
        return loadAllSorted();
    }

    public static Location2[] loadAllSorted() {
        return (Location2[]) DbManager.loadList("locations", "", "name ASC", 0, Location2::fromCursor).toArray(new Location2[0]);
    }

    /**
     * Returns null when no row is found or reading it throws; the cursor is closed either way.
     */
    public static Location2 loadById(long rowId) {
        Cursor cursor = DbManager.selectFirst("locations", "_id=" + rowId);
        if (cursor == null) {
            return null;
        }
        try {
            return fromCursor(cursor);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            DbManager.closeCursor(cursor);
        }
    }

    /**
     * A null cursor yields an instance with default values; flag columns count as true when above
     * zero.
     */
    public static Location2 fromCursor(Cursor cursor) {
        Location2 location = new Location2();
        if (cursor == null) {
            return location;
        }
        location.rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        location.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        location.lat = cursor.getDouble(cursor.getColumnIndexOrThrow("lat"));
        location.lon = cursor.getDouble(cursor.getColumnIndexOrThrow("lon"));
        location.alertOn = cursor.getInt(cursor.getColumnIndexOrThrow("alerton")) > 0;
        location.shown = cursor.getInt(cursor.getColumnIndexOrThrow("shown")) > 0;
        location.minMag = cursor.getDouble(cursor.getColumnIndexOrThrow("minmag"));
        location.maxDist = cursor.getDouble(cursor.getColumnIndexOrThrow("maxdist"));
        location.minMagList = cursor.getDouble(cursor.getColumnIndexOrThrow("minmaglist"));
        location.showInList = cursor.getInt(cursor.getColumnIndexOrThrow("showinlist")) > 0;
        return location;
    }

    public static int count() {
        return DbManager.count("locations", "");
    }

    public static void setShownInList(long id, boolean shownInList) {
        ContentValues cv = new ContentValues();
        cv.put("showinlist", shownInList ? 1 : 0);
        DbManager.update("locations", "_id=" + id, cv);
    }

    public static void setShown(long id, boolean shown) {
        ContentValues cv = new ContentValues();
        cv.put("shown", shown ? 1 : 0);
        DbManager.update("locations", "_id=" + id, cv);
    }

    /**
     * Inserts when rowId is not above zero and stores the new id in rowId, so a later save updates
     * that row; otherwise updates and returns true only when the update count is nonzero.
     */
    public static boolean save(Location2 location) {
        ContentValues cv = new ContentValues();
        cv.put("alerton", location.alertOn ? 1 : 0);
        cv.put("showinlist", location.showInList ? 1 : 0);
        cv.put("shown", location.shown ? 1 : 0);
        cv.put("name", location.name);
        cv.put("minmag", location.minMag);
        cv.put("minmaglist", location.minMagList);
        cv.put("maxdist", location.maxDist);
        cv.put("lat", location.lat);
        cv.put("lon", location.lon);
        if (location.rowId <= 0) {
            location.rowId = DbManager.insert("locations", cv);
            return true;
        } else {
            return DbManager.update("locations", "_id=" + location.rowId, cv) != 0;
        }
    }

    /**
     * For example a global minimum of 2.5 and minMag 2.0 gives 2.5.
     */
    public double effectiveMinMag() {
        return Math.max(QuakeConfig.getMinMagnitude(), this.minMag);
    }

    public double effectiveMinMagList() {
        return effectiveMinMagList(true);
    }

    /**
     * Takes altLimit or baseLimit by entitlement as the floor; withAge lets a maxAge above 86400
     * set that floor to 3.0 when not entitled. Example: not entitled, maxAge 172800, minMagList
     * 2.0 gives 3.0.
     */
    public double effectiveMinMagList(boolean withAge) {
        double base = MyApplication.isEntitled() ? altLimit : baseLimit;
        // a maximum age above one day raises the lower limit
        if (withAge && MyApplication.getIntPref("maxAge") > 86400 && !MyApplication.isEntitled()) {
            base = 3.0;
        }
        return Math.max(base, this.minMagList);
    }

    public double getMaxDist() {
        return this.maxDist;
    }

    /**
     * Caps maxDist at 2000 when reduced and 3000 otherwise; for example 2500 gives 2000 or 2500.
     */
    public double effectiveMaxDist(boolean reduced) {
        if (reduced) {
            return Math.min(this.maxDist, 2000.0);
        }
        return Math.min(this.maxDist, 3000.0);
    }

    /**
     * Multiplies by 1.609344 when showImperial is true; 100 gives 160.9344.
     */
    public double maxDistInUnits(boolean showImperial) {
        return showImperial ? this.maxDist * 1.609344d : this.maxDist;
    }

    public void setMaxDist(double maxDist) {
        this.maxDist = maxDist;
    }

    /**
     * Clamps to at least QuakeConfig.getMinMagnitude(), the same floor effectiveMinMag applies.
     */
    public void setMinMag(double minMag) {
        this.minMag = Math.max(QuakeConfig.getMinMagnitude(), minMag);
    }

    /**
     * Clamps to the entitlement floor only; the age rule in effectiveMinMagList is not applied
     * here.
     */
    public void setMinMagList(double minMagList) {
        this.minMagList = Math.max(MyApplication.isEntitled() ? altLimit : baseLimit, minMagList);
    }
}
