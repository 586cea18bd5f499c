/*
 * Models one fault line and moves it between text, the faults table and a Google Map. importAll
 * passes each text line to parse. parse fills a Fault at one of three detail levels, chosen by how
 * many $-separated fields the line has. save then writes only that level's columns, updating the
 * row with the same uid or inserting one. loadByUid and fromCursor read rows back. drawOn styles
 * the lineString as a polyline by type, describeFull and displayName build display text, and
 * nearestPoint and midpointOf pick points along a line.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.garmetec.garmetec.AppUtils;
import com.garmetec.garmetec.MyApplication;

import java.util.Arrays;
import java.util.List;

public class Fault {
    public long rowId = 0;
    public int uid;
    public int sourceId;
    public String name;
    public String faultSystem;
    /**
     * Comma-separated points, each written as longitude, a space, then latitude, which is how
     * drawOn, parse and midpointOf split them.
     */
    public String lineString;
    public int category;
    public int type;
    public int catalogId;

    public int length;
    public float dip;
    public String dipDir;
    public float slipRate;
    public float strikeSlipRate;
    public float shorteningRate;
    public float vertSepRate;
    public float lowerSeismicDepth;
    public float upperSeismicDepth = 0;

    /**
     * True for parsed lines of 7 or 8 fields; save then writes none of the dip, rate or geometry
     * columns.
     */
    private boolean summaryOnly = false;
    /**
     * True for parsed lines of 7, 8 or 14 fields; save then leaves out length, centerlat,
     * centerlon and linestring.
     */
    private boolean noExtras;

    public String description = "";
    /**
     * centerLat and centerLon are whole degrees that parse derives from the line's two end points.
     */
    public int centerLat;
    public int centerLon = 0;

    /**
     * Writes the columns the fault's detail level carries, then updates the row whose uid matches
     * or inserts a new one; returns true only for an insert.
     */
    public static boolean save(Fault fault) {
        ContentValues cv = new ContentValues();
        cv.put("uid", fault.uid);
        cv.put("name", fault.name);
        cv.put("faultsystem", fault.faultSystem);
        cv.put("catalog_id", fault.catalogId);
        cv.put("type", fault.type);
        cv.put("category", fault.category);
        // An empty description is left out of cv, so it is not among the values written.
        if (!fault.description.isEmpty()) {
            cv.put("description", fault.description);
        }
        if (!fault.summaryOnly) {
            cv.put("dip", fault.dip);
            cv.put("dip_dir", fault.dipDir);
            cv.put("slip_rate", fault.slipRate);
            cv.put("strike_slip_rate", fault.strikeSlipRate);
            cv.put("shortening_rate", fault.shorteningRate);
            cv.put("vert_sep_rate", fault.vertSepRate);
            if (!fault.noExtras) {
                cv.put("length", fault.length);
                cv.put("centerlat", fault.centerLat);
                cv.put("centerlon", fault.centerLon);
                cv.put("linestring", fault.lineString);
            }
        }
        // Matching by uid matters because faults built by parse keep rowId 0.
        Cursor cursor = DbManager.selectFirst("faults", "uid=" + fault.uid);
        if (cursor != null) {
            try {
                DbManager.update("faults", "_id=" + cursor.getLong(cursor.getColumnIndexOrThrow("_id")), cv);
                return false;
            } finally {
                DbManager.closeCursor(cursor);
            }
        }
        DbManager.insert("faults", cv);
        // The listener is told only about inserted rows, with code 7 and the fault's uid.
        if (DbManager.getInstance().listener != null) {
            DbManager.getInstance().listener.shouldContinue(7, fault.uid);
        }
        return true;
    }

    /**
     * Adds the fault's path to the map, styled by type, and returns the Polyline, or null for
     * types 20 and 21, which are not drawn.
     */
    public static Polyline drawOn(Fault fault, GoogleMap map, int step, boolean hillshade) {
        PolylineOptions options = new PolylineOptions();
        String[] split = fault.lineString.split(",");
        // with step > 1 only the end points and every step-th point are used
        for (int index = 0; index < split.length; index++) {
            // Example: step 3 over 8 points keeps indices 0, 3, 6 and 7; step 0 or 1 keeps all.
            if (step <= 1 || index <= 0 || index >= split.length - 1 || index % step == 0) {
                String[] coords = split[index].split(" ");
                // Each point is longitude then latitude, so coords[1] becomes the LatLng latitude.
                options.add(new LatLng(AppUtils.toDouble(coords[1]), AppUtils.toDouble(coords[0])));
            }
        }

        // 1.2 stays the width for types 15, 27, 28 and 31, whose cases set only a color.
        float width = 1.2f;
        // defaultWidth, 1.4 or 1.2 with hillshade, serves types 3, 5 and 7 without hillshade, type
        // 13 and unlisted types.
        float defaultWidth = 1.4f;
        if (hillshade) {
            defaultWidth = 1.2f;
        }

        int color = Color.BLACK;
        //edit the style of fault lines here:
        List<PatternItem> dotted = Arrays.asList(new PatternItem[]{new Dot(),new Gap(2f)});
        switch (fault.type) {
            case 1:
            case 9:
            case 10:
            case 18:
            case 22:
                if (hillshade) {
                    color = Color.parseColor("#DAD0E0F6");
                } else {
                    color = Color.BLUE;
                }
                options.pattern(dotted);
                width = 2.2f;
                break;
            case 2:
            case 11:
            case 12:
            case 19:
            case 23:
                width = 0.9f;
                color = Color.RED;
                break;
            case 3:
            case 5:
            case 7:
                if (hillshade) {
                    width = 0.9f;
                    color = Color.WHITE;
                } else {
                    width = defaultWidth;
                }
                break;
            case 4:
            case 6:
            case 8:
                options.pattern(Arrays.asList(new PatternItem[]{new Dash(MyApplication.density * 10.0f), new Gap(MyApplication.density * 3.0f)}));
                if (hillshade) {
                    width = 0.9f;
                    color = Color.WHITE;
                } else {
                    width = 1.5f;
                }
                break;
            case 13:
                width = defaultWidth;
                color = Color.WHITE;
                break;
            case 14:
            case 26:
            case 30:
                width = 1.5f;
                color = Color.BLUE;
                break;
            case 15:
            case 27:
            case 28:
            case 31:
                color = Color.RED;
                break;
            case 16:
            case 17:
            case 25:
            case 29:
                width = 0.8f;
                color = Color.WHITE;
                break;
            // Nothing is added to the map for these types, so callers must handle a null result.
            case 20:
            case 21:
                return null;
            default:
                width = defaultWidth;
                color = Color.RED;
                break;
        }

        // Widths above are multiplied by MyApplication.density; for example 2.2 at density 2.0
        // gives 4.4.
        float scaledWidth = width * MyApplication.density;
        options.width(scaledWidth).color(color);
        options.clickable(true);
        return map.addPolyline(options);
    }

    public static float distanceBetween(LatLng from, LatLng to) {
        return (float) AppUtils.calculateDistance(from.latitude, from.longitude, to.latitude, to.longitude);
    }

    /**
     * Returns null when selectFirst gives no cursor; otherwise reads the row and closes the
     * cursor.
     */
    public static Fault loadByUid(int uid) {
        Cursor select = DbManager.selectFirst("faults", "uid=" + uid);
        if (select == null) {
            return null;
        }
        try {
            return fromCursor(select);
        } finally {
            DbManager.closeCursor(select);
        }
    }

    /**
     * Bisects the index range [idx, size] by comparing the location's distance to the range's two
     * ends and its middle point, then returns the midpoint of the last two bracketing points, not
     * a vertex. Example with distances 5, 3, 1, 2, 4: the middle is below both ends and the end is
     * nearer, so idx becomes 2; then 1, 2, 4 rise, so size becomes 3, and points 2 and 3 are
     * averaged.
     */
    public static LatLng nearestPoint(List<LatLng> lineString, LatLng location) {
        // With fewer than two points there is no segment to bracket, so null is returned.
        if (lineString.size() < 2) {
            return null;
        }
        int size = lineString.size() - 1;
        int idx = 0;
        LatLng startPoint = lineString.get(0);
        LatLng endPoint = lineString.get(size);
        while (true) {
            int span = size - idx;
            if (span <= 1) {
                break;
            }
            float startDistance = distanceBetween(startPoint, location);
            float endDistance = distanceBetween(endPoint, location);
            int mid;
            if (span == 2) {
                mid = idx + 1;
            } else {
                mid = idx + ((int) Math.floor(span * 0.5d));
            }
            LatLng midPoint = lineString.get(mid);
            float midDistance = distanceBetween(midPoint, location);
            // Distances rising toward the end fall through to keep the first half; falling ones
            // move idx to keep the second half.
            if (!(startDistance <= midDistance) || !(midDistance <= endDistance)) {
                if (startDistance >= midDistance && midDistance >= endDistance) {
                    idx = mid;
                    startPoint = midPoint;
                    continue;
                }
                // A middle point farther than both ends stops the search with the current range.
                if (!(startDistance >= midDistance) || !(midDistance <= endDistance)) {
                    break;
                }
                // A middle point nearer than both ends keeps the half on the side of the nearer
                // end; ties keep the first half.
                if (!(startDistance <= endDistance)) {
                    idx = mid;
                    startPoint = midPoint;
                    continue;
                }
            }
            size = mid;
            endPoint = midPoint;
        }
        return new LatLng((startPoint.latitude + endPoint.latitude) * 0.5d, (startPoint.longitude + endPoint.longitude) * 0.5d);
    }

    public static String describe(Fault fault) {
        return describeFull(fault, false);
    }

    /**
     * Starts with a string resource, adds the type name from a string array indexed by type, then
     * one line each for dip and any positive rates; typeOnly returns just the type name.
     */
    public static String describeFull(Fault fault, boolean typeOnly) {
        String str = MyApplication.getInstance().getString(2131887055) + " ";
        String[] stringArray = MyApplication.getInstance().getResources().getStringArray(2130903047);
        // A type at or beyond the array length adds no name and ignores typeOnly, so the full text
        // is returned.
        if (fault.type < stringArray.length) {
            str = str + stringArray[fault.type];
            if (typeOnly) {
                return stringArray[fault.type];
            }
        }
        // Dip appears only when dipDir is non-empty, and each rate only when above zero.
        if (!fault.dipDir.isEmpty()) {
            str = str + "\nDip: " + fault.dip + "°" + " " + fault.dipDir;
        }
        if (fault.slipRate > 0) {
            str = str + "\nSlip rate: " + fault.slipRate + " mm/year";
        }
        if (fault.strikeSlipRate > 0) {
            str = str + "\nStrike slip rate: " + fault.strikeSlipRate + " mm/year";
        }
        if (fault.shorteningRate > 0) {
            str = str + "\nShortening rate: " + fault.shorteningRate + " mm/year";
        }
        if (!(fault.vertSepRate > 0)) {
            return str;
        }
        return str + "\nVertical separation rate: " + fault.vertSepRate + " mm/year";
    }

    /**
     * Fills a Fault from the cursor's current row; a null cursor yields a Fault with default
     * values. getColumnIndexOrThrow throws if a listed column is absent.
     */
    public static Fault fromCursor(Cursor cursor) {
        Fault mi = new Fault();
        if (cursor == null) {
            return mi;
        }
        mi.rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        mi.uid = cursor.getInt(cursor.getColumnIndexOrThrow("uid"));
        mi.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        mi.faultSystem = cursor.getString(cursor.getColumnIndexOrThrow("faultsystem"));
        mi.lineString = cursor.getString(cursor.getColumnIndexOrThrow("linestring"));
        mi.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        mi.category = cursor.getInt(cursor.getColumnIndexOrThrow("category"));
        mi.catalogId = cursor.getInt(cursor.getColumnIndexOrThrow("catalog_id"));
        mi.dip = cursor.getFloat(cursor.getColumnIndexOrThrow("dip"));
        mi.dipDir = cursor.getString(cursor.getColumnIndexOrThrow("dip_dir"));
        mi.slipRate = cursor.getFloat(cursor.getColumnIndexOrThrow("slip_rate"));
        mi.strikeSlipRate = cursor.getFloat(cursor.getColumnIndexOrThrow("strike_slip_rate"));
        mi.shorteningRate = cursor.getFloat(cursor.getColumnIndexOrThrow("shortening_rate"));
        mi.vertSepRate = cursor.getFloat(cursor.getColumnIndexOrThrow("vert_sep_rate"));
        mi.length = cursor.getInt(cursor.getColumnIndexOrThrow("length"));
        mi.centerLat = cursor.getInt(cursor.getColumnIndexOrThrow("centerlat"));
        mi.centerLon = cursor.getInt(cursor.getColumnIndexOrThrow("centerlon"));
        mi.upperSeismicDepth = cursor.getFloat(cursor.getColumnIndexOrThrow("upper_seismic_depth"));
        mi.lowerSeismicDepth = cursor.getFloat(cursor.getColumnIndexOrThrow("lower_seismic_depth"));
        return mi;
    }

    /**
     * Reads one $-separated line: uid, sourceId, category, catalogId, type, name and faultSystem,
     * then an optional description, six dip and rate fields and a lineString. A null or empty
     * line, or a count other than 7, 8, 14 or 15, gives null.
     */
    public static Fault parse(String str) {
        if (str == null || str.isEmpty()) {
            return null;
        }
        // The $ is escaped because split takes a regular expression.
        String[] split = str.split("\\$");
        if (split.length != 7 && split.length != 8 && split.length != 14 && split.length != 15) {
            return null;
        }
        Fault mi = new Fault();
        mi.uid = AppUtils.toInt(split[0]);
        mi.sourceId = AppUtils.toInt(split[1]);
        mi.category = AppUtils.toInt(split[2]);
        mi.catalogId = AppUtils.toInt(split[3]);
        mi.type = AppUtils.toInt(split[4]);
        // Backslashes are removed before trimming name, faultSystem and description.
        mi.name = split[5].replace("\\", "").trim();
        mi.faultSystem = split[6].replace("\\", "").trim();
        if (split.length >= 8) {
            mi.description = split[7].replace("\\", "").trim();
        }
        // 7 or 8 fields carry no dip or rate data, so both flags are set.
        if (split.length <= 8) {
            mi.summaryOnly = true;
            mi.noExtras = true;
            return mi;
        }
        mi.dip = (float) AppUtils.toDouble(split[8]);
        mi.dipDir = split[9].trim();
        mi.slipRate = (float) AppUtils.toDouble(split[10]);
        mi.strikeSlipRate = (float) AppUtils.toDouble(split[11]);
        mi.vertSepRate = (float) AppUtils.toDouble(split[12]);
        mi.shorteningRate = (float) AppUtils.toDouble(split[13]);
        if (split.length == 14) {
            mi.noExtras = true;
            return mi;
        }
        // Only the first and last points feed the center and length below.
        mi.lineString = split[14].trim();
        String[] points = mi.lineString.split(",");
        String[] startCoords = points[0].split(" ");
        String[] endCoords = points[points.length - 1].split(" ");
        LatLng startPoint = new LatLng(AppUtils.toDouble(startCoords[1]), AppUtils.toDouble(startCoords[0]));
        LatLng endPoint = new LatLng(AppUtils.toDouble(endCoords[1]), AppUtils.toDouble(endCoords[0]));
        // Rounded mean of the end latitudes; for example 10.2 and 11.6 give 10.9, stored as 11.
        mi.centerLat = (int) Math.round((startPoint.latitude + endPoint.latitude) * 0.5d);
        double startLon = PlateBoundary.normalizeLongitude(startPoint.longitude);
        double endLon = PlateBoundary.normalizeLongitude(endPoint.longitude);
        // Example: if the normalized end longitudes are 170 and -170, lonDiff -340 becomes 20, so
        // the center is taken from 180 rather than 0.
        double lonDiff = endLon - startLon;
        // go the shorter way across the antimeridian
        if (lonDiff > 180.0d) {
            lonDiff = (endLon - 360.0d) - startLon;
        } else if (lonDiff < -180.0d) {
            lonDiff = (endLon + 360.0d) - startLon;
        }
        mi.centerLon = (int) PlateBoundary.normalizeLongitude(startLon + (lonDiff / 2.0d));
        // Length is the rounded straight distance between the two end points, not the sum along
        // the path.
        mi.length = (int) Math.round(AppUtils.calculateDistance(startPoint.latitude, startPoint.longitude, endPoint.latitude, endPoint.longitude));
        return mi;
    }

    /**
     * Averages the two middle points of a "lon lat" list, or returns null below two points. For 5
     * points, length 4 gives i 2, so points 2 and 3 are used; for 2 points, points 0 and 1.
     */
    public static LatLng midpointOf(String str) {
        int i = 0;
        String[] split = str.split(",");
        if (split.length < 2) {
            return null;
        }
        int length = split.length - 1;
        if (split.length > 2) {
            i = (int) Math.floor(length * 0.5d);
            length = i + 1;
        }
        String[] firstCoords = split[i].split(" ");
        String[] secondCoords = split[length].split(" ");
        return new LatLng((AppUtils.toDouble(firstCoords[1]) + AppUtils.toDouble(secondCoords[1])) * 0.5d, (AppUtils.toDouble(firstCoords[0]) + AppUtils.toDouble(secondCoords[0])) * 0.5d);
    }

    /**
     * Combines name and faultSystem, using the string resource when both are empty and the form
     * "name (system)" when both are set.
     */
    public static String displayName(Fault mi) {
        if (mi.name.isEmpty() && mi.faultSystem.isEmpty()) {
            return MyApplication.getInstance().getResources().getString(2131887068);
        }
        if (mi.name.isEmpty() && !mi.faultSystem.isEmpty()) {
            return mi.faultSystem;
        }
        if (!mi.name.isEmpty() && mi.faultSystem.isEmpty()) {
            return mi.name;
        }
        return mi.name + " (" + mi.faultSystem + ")";
    }

    /**
     * Parses each newline-separated line and saves those that parse; rejected lines are skipped.
     */
    public static void importAll(String str) {
        for (String line : str.split("\n")) {
            Fault fault = parse(line);
            if (fault != null) {
                save(fault);
            }
        }
    }
}
