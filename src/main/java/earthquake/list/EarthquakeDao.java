/*
 * Loads earthquake list rows through DbManager.loadList, building an SQL WHERE clause from
 * magnitude, time and region filters and mapping each cursor row with readRow. A row carries a
 * distance only when LocationHelper2 reports a location fix at read time.
 */
package earthquake.list;

import app.activity.LocationHelper2;

import app.data.DbManager;
import app.data.QuakeCache;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.garmetec.garmetec.AppUtils;

import java.util.List;
import java.util.Locale;

public class EarthquakeDao {


    public EarthquakeDao(Context context) {

    }

    /**
     * Locale.US keeps a dot as decimal separator, since a locale such as German would print a
     * comma inside the SQL; 4.96 becomes "5.0".
     */
    private static String formatMagnitude(double magnitude) {
        return String.format(Locale.US, "%.1f", magnitude);
    }

    private static EarthquakeRow readRow(Cursor cursor) {
        long eventId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        double magnitude = cursor.getDouble(cursor.getColumnIndexOrThrow("mag"));
        long time = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
        // A null depth becomes 0 and a null short location an empty string.
        double depth = cursor.isNull(cursor.getColumnIndexOrThrow("d")) ? 0d : cursor.getDouble(cursor.getColumnIndexOrThrow("d"));
        String shortLocation = cursor.isNull(cursor.getColumnIndexOrThrow("shortlocation"))
                ? ""
                : cursor.getString(cursor.getColumnIndexOrThrow("shortlocation"));
        double lat = cursor.getDouble(cursor.getColumnIndexOrThrow("lat"));
        double lon = cursor.getDouble(cursor.getColumnIndexOrThrow("lon"));

        // Null when there is no fix, so callers must handle a missing distance.
        Double distance = LocationHelper2.hasGoogleFix
                ? AppUtils.calculateDistance(LocationHelper2.getLatitude(),LocationHelper2
                .getLongitude(), lat, lon)
                : null;

        return new EarthquakeRow(eventId, magnitude, time, depth, shortLocation, distance);
    }


    public List<EarthquakeRow> queryEarthquakes(
            double minMag,
            long sinceTime,
            int sortMode,
            int readStatus,
            int filterType,
            int continent,
            String region,
            int lastFloat
    ) {
        // sortMode 1 sorts by magnitude, then newest first; any other value sorts by time only.
        String orderBy = sortMode == 1
                ? "mag DESC, time DESC"
                : "time DESC";

        String where = "deleted=0 AND parentid=0 "
                + "AND mag>=" + formatMagnitude(minMag)
                + " AND time>=" + sinceTime;

        // Filter
        if (filterType == 2 || filterType == 3) {
            // The clause is appended exactly as returned, with no separator added here; an empty
            // result leaves the filter unchanged.
            String clause = QuakeCache.regionClause(filterType, 0, region, lastFloat);
            if (!TextUtils.isEmpty(clause))
                where = where + clause;
        } else if (filterType == 1) {
            // A continent of 0 or below adds no continent condition.
            if (continent > 0) where = where + " AND continent=" + continent;
        }


        return DbManager.loadList("earthquakes", where, orderBy, readStatus, EarthquakeDao::readRow);
    }


}
