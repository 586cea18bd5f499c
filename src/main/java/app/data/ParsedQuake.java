package app.data;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;

import com.garmetec.garmetec.MyApplication;

/**
 * The few columns of a quake row the map needs for its markers (uid, time, lat, lon, mag, d,
 * reports, parentid when selected). Quake.fromParsed turns one into a Quake.
 */
public class ParsedQuake {
    public int uid;
    public int parentId;
    public long time;
    public double lat;
    public double lon;
    public double mag;
    public double distanceKm;
    public int reports;
    public boolean archived;

    /**
     * Reads the current row through the column indexes of its cursor; absent columns keep their
     * defaults. Null for a row without a uid.
     */
    public static ParsedQuake fromCursor(Cursor c, DbManager.ColumnIndexes ci, boolean archived) {
        if (c == null || ci == null || ci.uidIndex < 0) return null;
        ParsedQuake p = new ParsedQuake();
        p.uid = c.getInt(ci.uidIndex);
        if (p.uid == 0) return null;
        p.archived = archived;
        if (ci.parentidIndex >= 0) p.parentId = c.getInt(ci.parentidIndex);
        if (ci.timeIndex >= 0) p.time = c.getLong(ci.timeIndex);
        if (ci.latIndex >= 0) p.lat = c.getDouble(ci.latIndex);
        if (ci.lonIndex >= 0) p.lon = c.getDouble(ci.lonIndex);
        if (ci.magIndex >= 0) p.mag = c.getDouble(ci.magIndex);
        if (ci.dIndex >= 0) p.distanceKm = c.getDouble(ci.dIndex);
        if (ci.reportsIndex >= 0) p.reports = c.getInt(ci.reportsIndex);
        return p;
    }

    /**
     * The user has opened this quake on the map: its alert notification, posted under the quake
     * uid, is dismissed.
     */
    public static void recordViewed(Quake q) {
        if (q == null || q.uid == 0) return;
        Context ctx = MyApplication.getInstance();
        if (ctx == null) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(q.uid);
    }
}
