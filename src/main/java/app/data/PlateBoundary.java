/*
 * Models plate boundary segments: it parses '$'-separated text records into instances, stores them
 * in the pboundaries table through DbManager, reads them back from cursors and draws them as map
 * polylines. Records come in through parseAndSave, which calls parse for each line and save for
 * each result. Lookups go through getByWhere, which wraps DbManager.selectFirst and fromCursor.
 * Naming helpers turn five-character names such as "NA/PA" into readable plate pair names using
 * expandPlateCode and string resources. The numeric type field drives the type predicates, the
 * description text and the color, width and pattern that createPolyline picks.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.garmetec.garmetec.AppUtils;
import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class PlateBoundary {

    public PlateBoundary() { }

    /**
     * Database row id, filled by fromCursor from _id; save does not write it, so entries built by
     * parse keep 0.
     */
    public long rowId = 0;
    public int uid;
    public String name;
    public int type;
    public int category;
    public String description = "";
    public float azimuth;
    public float relVelocity;
    public float relVelocityAzimuth = 0;
    public float strikeSlipRate;
    public float spreadingRate;
    public int length;
    /**
     * Whole-degree midpoint of the first and last line points, set by parse.
     */
    public int centerLat;
    public int centerLon = 0;
    /**
     * Comma-separated "lon lat" pairs; parse and createPolyline read longitude first and latitude
     * second.
     */
    public String lineString;
    /**
     * Set only by parse; save and fromCursor do not touch it.
     */
    public int parentId;

    public static final int[] encodedIds = {
            18346, 16376, 16348, 18321, 18193, 18167, 14995, 13370,
            17180, 16658, 14297, 16044, 16111, 16464, 15658, 16444,
            15676, 16419, 15695, 15727, 15753, 15582, 15779, 15852,
            16017, 15965, 14881, 14799, 14917, 14776, 14821, 14008,
            16266, 18071, 18156, 12954, 13851, 14388, 14086, 13713,
            13432, 13245, 17130, 15043
    };

    public static HashMap cache = new HashMap<>();

    public static int counter = 0;

    public String getTypeName(Context c) {
        // Indexes the plate_boundary_types resource array directly by type, so type must be a
        // valid index; the no-name fallback applies only when that array slot is null.
        String typeName = c.getResources().getStringArray(R.array.plate_boundary_types)[type];
        if (typeName != null) {
            return typeName;
        }
        return c.getString(R.string.no_name);
    }

    public boolean isMinorType() {
        if (type == 31 || type == 30) return true;
        return false;
    }

    public boolean isSubduction() {
        if (type == 28) return true;
        return false;
    }

    /**
     * Every type from 32 up counts as thin; createPolyline makes such lines non-clickable and
     * leaves their z-index unset.
     */
    public boolean isThin() {
        if (type >= 32) return true;
        return false;
    }

    public static boolean save(PlateBoundary entry) {
        // Maps each field to its column; rowId and parentId are not written, so the database
        // assigns the row id.
        ContentValues values = new ContentValues();

        values.put("uid", entry.uid);
        values.put("name", entry.name);
        values.put("type", entry.type);
        values.put("category", entry.category);
        values.put("description", entry.description);
        values.put("azimuth", entry.azimuth);
        values.put("rel_velocity", entry.relVelocity);
        values.put("rel_velocity_azimuth", entry.relVelocityAzimuth);
        values.put("strike_slip_rate", entry.strikeSlipRate);
        values.put("spreading_rate", entry.spreadingRate);
        values.put("length", entry.length);
        values.put("centerlat", entry.centerLat);
        values.put("centerlon", entry.centerLon);
        values.put("linestring", entry.lineString);
        // CONFLICT_IGNORE leaves an existing conflicting row untouched; only a positive result
        // counts as a new row, returns true and notifies the listener with the entry's uid.
        long result = DbManager.insertWithConflict("pboundaries", values, SQLiteDatabase.CONFLICT_IGNORE);

        if (result > 0) {
            if (DbManager.getInstance().listener != null) {
                // 8 identifies the plate boundary data set
                DbManager.getInstance().listener.shouldContinue(8, entry.uid);
            }
            return true;
        }
        return false;
    }

    /**
     * Fills an entry from the cursor's current row, so the caller must have positioned the cursor
     * first; a null cursor yields a blank entry with default values rather than null, and a
     * missing column throws.
     */
    public static PlateBoundary fromCursor(Cursor cursor) {
        PlateBoundary entry = new PlateBoundary();
        if (cursor == null) return entry;

        entry.rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        entry.uid = cursor.getInt(cursor.getColumnIndexOrThrow("uid"));
        entry.category = cursor.getInt(cursor.getColumnIndexOrThrow("category"));
        entry.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        entry.lineString = cursor.getString(cursor.getColumnIndexOrThrow("linestring"));
        entry.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        entry.category = cursor.getInt(cursor.getColumnIndexOrThrow("category"));
        entry.azimuth = cursor.getFloat(cursor.getColumnIndexOrThrow("azimuth"));
        entry.relVelocity = cursor.getFloat(cursor.getColumnIndexOrThrow("rel_velocity"));
        entry.relVelocityAzimuth = cursor.getFloat(cursor.getColumnIndexOrThrow("rel_velocity_azimuth"));
        entry.strikeSlipRate = cursor.getFloat(cursor.getColumnIndexOrThrow("strike_slip_rate"));
        entry.spreadingRate = cursor.getFloat(cursor.getColumnIndexOrThrow("spreading_rate"));
        entry.length = cursor.getInt(cursor.getColumnIndexOrThrow("length"));
        entry.centerLat = cursor.getInt(cursor.getColumnIndexOrThrow("centerlat"));
        entry.centerLon = cursor.getInt(cursor.getColumnIndexOrThrow("centerlon"));

        return entry;
    }
    /**
     * Returns the first row matching the raw SQL where clause, or null when there is no cursor or
     * reading it fails; the cursor is closed in finally on both paths.
     */
    public static PlateBoundary getByWhere(String where) {
        Cursor c = DbManager.selectFirst("pboundaries", where);
        if (c == null) {
            return null;
        }
        PlateBoundary entry;
        try {
            entry = PlateBoundary.fromCursor(c);
        } catch (Exception e) {
            Log.e("ModelPBoundary", "getByWhere failed: " + where, e);
            entry = null;
        } finally {
            DbManager.closeCursor(c);
        }
        return entry;
    }

    public static PlateBoundary getByUid(int uid) {
        // For uid 42 the clause is "uid=42".
        return getByWhere("uid=" + uid);
    }

    public static String describe(PlateBoundary item) {
        // Builds the type label followed by the type name from the resource array and, for type
        // 28, the display name in parentheses; a second line with the relative velocity is added
        // only when it is non-zero, so 23.5 ends the text with "23.5 mm/year".
        String info = MyApplication.getInstance().getString(R.string.type) + " ";
        String[] types = MyApplication.getInstance().getResources().getStringArray(R.array.plate_boundary_types);
        // Types past the end of the array leave only the label instead of throwing.
        if (types.length > item.type) {
            info += types[item.type];
            if (item.type == 28) {
                info += " (" + getDisplayName(item) + ")";
            }
        }
        if (item.relVelocity != 0) {
            info += "\n";
            info += MyApplication.getInstance().getResources().getString(R.string.relative_velocity) + " ";
            info += item.relVelocity + " mm/year";
        }
        return info;
    }

    public static String getDisplayName(PlateBoundary item) {
        // formatted plate pair name, or the no-name text when empty
        if (item.name.isEmpty()) return MyApplication.getInstance().getResources().getString(R.string.no_name);
        String name = "???";
        // Both substrings are taken only for a five-character name.
        String p1 = item.name.length() == 5 ? expandPlateCode(item.name.substring(0,2)) : "";
        String p2 = item.name.length() == 5 ? expandPlateCode(item.name.substring(3,5)) : "";
        // Names of any other length are returned as they are; for five characters the middle one
        // picks the format. With "NA/PA", p1 is North America and p2 Pacific; '/' fills the
        // subduction_2 format with Pacific as PLATE1, a backslash keeps the stored order, and any
        // other middle character uses the plain format.
        if (item.name.length() == 5) {
            if (item.name.charAt(2) == '/') {
                name = MyApplication.getInstance().getResources().getString(R.string.pboundary_name_format_subduction_2).replace("###PLATE1###", p2).replace("###PLATE2###", p1);
            } else if (item.name.charAt(2) == '\\') {
                name = MyApplication.getInstance().getResources().getString(R.string.pboundary_name_format_subduction_2).replace("###PLATE1###", p1).replace("###PLATE2###", p2);
            } else {
                name = MyApplication.getInstance().getResources().getString(R.string.pboundary_name_format_subduction).replace("###PLATE1###", p1).replace("###PLATE2###", p2);
            }
        } else {
            return item.name;
        }
        return name;
    }

    public static String getShortName(PlateBoundary item) {
        // formatted plate pair name, or the no-name text when empty
        if (item.name.isEmpty()) return MyApplication.getInstance().getResources().getString(R.string.no_name);
        String name = "???";
        String p1 = item.name.length() == 5 ? expandPlateCode(item.name.substring(0,2)) : "";
        String p2 = item.name.length() == 5 ? expandPlateCode(item.name.substring(3,5)) : "";
        if (item.name.length() == 5) {
            // Unlike getDisplayName, this ignores the separator and always puts both codes into
            // the plain format in stored order, so "NA/PA" and "NA\PA" give the same text.
            name = MyApplication.getInstance().getResources().getString(R.string.pboundary_name_format_subduction).replace("###PLATE1###", p1).replace("###PLATE2###", p2);
        } else {
            return item.name;
        }
        return name;
    }

    public static String expandPlateCode(String code) {
        // Two-letter codes map to English plate names; an unknown code comes back unchanged, so
        // "XX" stays "XX".
        switch (code) {
            case "AF" : return "Africa";
            case "AM" : return "Amur";
            case "AN" : return "Antarctica";
            case "AP" : return "Altiplano";
            case "AR" : return "Arabia";
            case "AS" : return "Aegean Sea";
            case "AT" : return "Anatolia";
            case "AU" : return "Australia";
            case "BH" : return "Birds Head";
            case "BR" : return "Balmoral Reef";
            case "BS" : return "Banda Sea";
            case "BU" : return "Burma";
            case "CA" : return "Caribbean";
            case "CL" : return "Caroline";
            case "CO" : return "Cocos";
            case "CR" : return "Conway Reef";
            case "EA" : return "Easter";
            case "EU" : return "Eurasia";
            case "FT" : return "Futuna";
            case "GP" : return "Galapagos";
            case "IN" : return "India";
            case "JF" : return "Juan de Fuca";
            case "JZ" : return "Juan Fernandez";
            case "KE" : return "Kermadec";
            case "MA" : return "Mariana";
            case "MN" : return "Manus";
            case "MO" : return "Maoke";
            case "MS" : return "Molucca Sea";
            case "NA" : return "North America";
            case "NB" : return "North Bismarck";
            case "ND" : return "North Andes";
            case "NH" : return "New Hebrides";
            case "NI" : return "Niuafo'ou";
            case "NZ" : return "Nazca";
            case "OK" : return "Okhotsk";
            case "ON" : return "Okinawa";
            case "PA" : return "Pacific";
            case "PM" : return "Panama";
            case "PS" : return "Philippine Sea";
            case "RI" : return "Rivera";
            case "SA" : return "South America";
            case "SB" : return "South Bismarck";
            case "SC" : return "Scotia";
            case "SL" : return "Shetland";
            case "SO" : return "Somalia";
            case "SS" : return "Solomon Sea";
            case "SU" : return "Sunda";
            case "SW" : return "Sandwich";
            case "TI" : return "Timor";
            case "TO" : return "Tonga";
            case "WL" : return "Woodlark";
            case "YA" : return "Yangtze";
            default : return code;
        }
    }

    public static PlateBoundary parse(String str) {
        // A record needs at least ten '$'-separated cells: uid, name, parent id, type, azimuth,
        // relative velocity, its azimuth, strike-slip rate, spreading rate and the line string.
        // Extra cells are ignored, and fewer cells give null.
        if (str == null || str.isEmpty()) return null;
        String[] cells = str.split("\\$");
        if (cells.length < 10) return null;
        PlateBoundary p = new PlateBoundary();
        p.uid = AppUtils.toInt(cells[0]);
        p.name = cells[1].trim();
        p.parentId = AppUtils.toInt(cells[2]);
        p.type = AppUtils.toInt(cells[3]);
        p.azimuth = (float) AppUtils.toDouble(cells[4]);
        p.relVelocity = (float) AppUtils.toDouble(cells[5]);
        p.relVelocityAzimuth = (float) AppUtils.toDouble(cells[6]);
        p.strikeSlipRate = (float) AppUtils.toDouble(cells[7]);
        p.spreadingRate = (float) AppUtils.toDouble(cells[8]);
        p.lineString = cells[9].trim();
        // "4.01693 51.5347,2.41276 52.5247"
        String[] pairs = p.lineString.split(",");
        String[] cords1 = pairs[0].split(" ");
        String[] cords2 = pairs[pairs.length-1].split(" ");
        // LatLng takes latitude first, so the second number of each pair is the latitude.
        LatLng ll1 = new LatLng(AppUtils.toDouble(cords1[1]), AppUtils.toDouble(cords1[0]));
        LatLng ll2 = new LatLng(AppUtils.toDouble(cords2[1]), AppUtils.toDouble(cords2[0]));
        // take care of dateline
        double lon1 = normalizeLongitude(ll1.longitude);
        double lon2 = normalizeLongitude(ll2.longitude);
        // The longitude gap is wrapped into -180..180 so that the midpoint takes the short way
        // across the dateline. For 179 and -179, dl starts at -358, becomes (-179 + 360) - 179 =
        // 2, and the center is normalizeLongitude(180) = -180.
        double dl = lon2 - lon1;
        if (dl > 180) dl = (lon2 - 360) - lon1;
        else if (dl < -180) dl = (lon2 + 360) - lon1;
        p.centerLon = (int) normalizeLongitude(lon1 + (dl / 2.0));
        // The latitude midpoint is rounded, while the longitude above is truncated by the int
        // cast; 51.5347 and 52.5247 average to 52.0297, giving 52.
        p.centerLat = (int) Math.round((ll1.latitude + ll2.latitude) * 0.5);
        // Length is the straight distance between the two end points from
        // AppUtils.calculateDistance, not the sum along the line, rounded to an int.
        p.length = (int) Math.round(AppUtils.calculateDistance(ll1.latitude, ll1.longitude, ll2.latitude, ll2.longitude));

        return p;
    }

    public static boolean hasSlashOrientation(PlateBoundary item) {
        if (item.type != 28) return false;
        // Reads the third character of the name, so a type 28 entry needs a name of at least three
        // characters.
        return (item.name.charAt(2) == '/');
    }

    public static boolean isSpecialType(PlateBoundary item) {
        if (item.type == 28) return true;
        if (item.type == 27) return true;
        if (item.type == 31) return true;
        return false;
    }

    public static double normalizeLongitude(double longitude) {
        double lon = longitude;
        // Java's % keeps the sign of the dividend, so one adjustment in each direction brings the
        // result into -180 inclusive to 180 exclusive; 190 becomes -170, -190 becomes 170, and 540
        // gives 180 and then -180.
        double adjusted = lon % 360.0;
        if (adjusted < -180) adjusted += 360.0;
        if (adjusted >= 180) adjusted -= 360.0;
        return adjusted;
    }

    public static Polyline createPolyline(PlateBoundary pb, GoogleMap map, int mod, boolean forMarker) {
        PolylineOptions polyOptions = new PolylineOptions();
        String linestrs[] = pb.lineString.split(",");
        for (int i = 0; i < linestrs.length; i++) {
            // keep only every mod-th point, plus first and last
            if ((mod <= 1) || (i <= 0) || (i >= (linestrs.length-1)) || (i % mod == 0)) {
                // With ten points and mod 3, indexes 0, 3, 6 and 9 are kept; a mod of 1 or less
                // keeps every point.
                String[] cords = linestrs[i].split(" ");
                polyOptions.add(new LatLng(AppUtils.toDouble(cords[1]), AppUtils.toDouble(cords[0])));
            }
        }
        int wcolor = Color.WHITE;
        float p = 1.2f;
        // A dotted pattern, applied only for type 35.
        List<PatternItem> pattern = Arrays.asList(new Dot(), new Gap(2));

        // line pattern & color by type
        switch (pb.type) {
            case 14:
            case 26:
            case 30:
            case 32:
                // Marker lines get a translucent light blue instead of plain blue.
                if (forMarker) wcolor = Color.parseColor("#aa1077FF");
                else wcolor = Color.BLUE;
                p = 1.5f;
                break;
            case 15:
            case 27:
            case 28:
            case 31:
            case 34:
                wcolor = Color.RED;
                break;
            case 16:
            case 17:
            case 29:
                // Marker lines swap black for white so they stay visible.
                if (forMarker) wcolor = Color.WHITE;
                else wcolor = Color.BLACK;
                break;
            case 25:
            case 33:
                p = 0.9f;
                break;
            case 35:
                polyOptions.pattern(pattern);
                p = 0.8f;
                break;
            // Any type not listed returns null before anything is added to the map, so callers
            // must handle null.
            default:
                return null;
        }

        // Multiplier steps are 1, 1.4 and 1.9 at thresholds 4 and 6. For example, type 14 with
        // density 2 at 6 gives a width of 1.5 * 2 * 1.9 = 5.7.
        float multi = 1;
        if (map.getCameraPosition().zoom >= 6) {
            multi = 1.9f;
        } else if (map.getCameraPosition().zoom >= 4) {
            multi = 1.4f;
        } else {
            multi = 1f;
        }

        // Width is the type factor times MyApplication.density times the zoom multiplier; types
        // 25, 33 and 35 keep the initial white color.
        polyOptions.width(p * MyApplication.density * multi).color(wcolor);
        polyOptions.clickable(!pb.isThin()); // False for thin lines
        if (!pb.isThin()) polyOptions.zIndex(5);
        // The line is added to the map at once, and the returned Polyline is the caller's handle
        // for later changes or removal.
        Polyline poly = map.addPolyline(polyOptions);
        return poly;
    }

    public static void parseAndSave(String result) {
        // Each newline-separated line is one record; lines that parse rejects are skipped, and
        // save's result is not checked, so a row it does not insert goes unreported.
        String[] lines = result.split("\n");
        for (int i = 0; i < lines.length; i++) {
            PlateBoundary parsedPB = parse(lines[i]);
            if (parsedPB != null) {
                save(parsedPB);
            }
        }
    }
}
