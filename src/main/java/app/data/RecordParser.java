/*
 * Turns one $-separated text record into a Quake, or returns null when the record is rejected.
 * There are two layouts. Live records carry a deleted flag at index 1. Archived records have no
 * flag and send the uid, the parent id, mod and time as offsets that are subtracted from the given
 * rebase values. partOrEmpty turns missing or null fields into empty strings, so short records
 * still parse with defaults. countryName gives the English name for a two-letter country code; it
 * is used when a location ends with #.
 */
package app.data;

import app.activity.QuakeConfig;
import app.helpers.DiagnosticReport;
import com.garmetec.garmetec.AppUtils;

import java.util.Locale;

public abstract class RecordParser {

    private static final Locale LOCALE = Locale.ENGLISH;

    /**
     * Returns null unless the code has exactly two characters. Otherwise it builds a country-only
     * Locale and asks Java for its English display name.
     */
    static String countryName(String code) {
        if (code == null || code.length() != 2) {
            return null;
        }
        return new Locale("", code).getDisplayCountry(LOCALE);
    }

    /**
     * Returns "" for a null array, an index out of range, or a null element, so callers never need
     * to check the field count.
     */
    private static String partOrEmpty(String[] parts, int index) {

        if (parts == null) {
            return "";
        }

        return index >= 0 && index < parts.length
                ? (parts[index] != null ? parts[index] : "")
                : "";
    }

    // Parses a $-separated earthquake record.
    // For archived records, ids and times are sent as offsets from rebaseId, rebaseMod and
    // rebaseTime, and the flag field at index 1 is missing, so all later fields shift by one.
    // refLat/refLon: reference coordinates for the distance calculation.
    public static Quake parseRecord(String src, boolean archived,
                                    int rebaseId, long rebaseMod, long rebaseTime,
                                    boolean calcLocalDistance,
                                    double refLat, double refLon) {

        int uid, parentId, offset, state;
        long timestamp;
        String[] values;
        Quake quake;

        if (src == null) return null;

        src = src.trim();

        if (src.isEmpty()) return null;

        // a record without any $ carries only a uid
        if (src.indexOf('$') < 0) {
            // A record with no $ is taken as a deletion marker that carries only a uid. For
            // example, archived with rebaseId 1000 and text "7" gives uid 993. Unlike full
            // records, this path does not reject a uid of zero or less.
            uid = AppUtils.toInt(src, 0);
            if (archived) {uid = rebaseId - uid;}
            quake = new Quake();
            quake.uid = uid;
            quake.deleted = true;
            return quake;
        }

        // The limit of -1 keeps trailing empty fields, so field positions stay fixed even when the
        // last fields are blank.
        values = src.split("\\$", -1);

        // field indexes; archived records lack the flag at index 1
        if (!archived) {
            // offset shifts every later field index by one for live records. state is -1 for
            // archived records, but it is read only when the record is not archived.
            offset = 1;
            state = 1;
        } else {
            offset = 0;
            state = -1;
        }

        // For live records this gives mod=2, parent=3, time=4, magnitude=5, magType=6, depth=7,
        // providerId=8 and sourceName=9; archived records use one less for each.
        int mod = offset + 1;
        int parent = offset + 2;
        int time = offset + 3;
        int magnitude = offset + 4;
        int magType = offset + 5;
        int depth = offset + 6;
        int providerId = offset + 7;
        int sourceName = offset + 8;

        quake = new Quake();

        // archived ids are stored relative to rebaseId
        uid = AppUtils.toInt(partOrEmpty(values, 0), 0);
        if (archived) {uid = rebaseId - uid;}

        quake.uid = uid;

        // Rejects a uid of zero or less, for example when an archived offset is larger than
        // rebaseId.
        if (quake.uid <= 0) {
            DiagnosticReport.log("parsed uid was " + quake.uid);
            return null;
        }

        if (!archived) {
            quake.deleted = "1".equals(partOrEmpty(values, state));
        }

        if (partOrEmpty(values, mod).isEmpty()) {
            timestamp = 0L;
        } else {
            timestamp = AppUtils.toLong(partOrEmpty(values, mod), 0L);
        }

        quake.mod = archived ? rebaseMod - timestamp : timestamp;

        if (partOrEmpty(values, parent).isEmpty()) {
            parentId = 0;
        } else {
            parentId = AppUtils.toInt(partOrEmpty(values, parent), 0);
        }

        quake.parentId = parentId;

        // A parent id of 0 means no parent and stays 0; only a nonzero archived parent id is
        // rebased.
        if (quake.parentId != 0 && archived) {
            quake.parentId = rebaseId - quake.parentId;
        }

        timestamp = AppUtils.toLong(partOrEmpty(values, time), 0);
        quake.time = archived ? rebaseTime - timestamp : timestamp;
        // Magnitude and depth are sent in tenths: "45" gives mag 4.5, and "123" gives distanceKm
        // 12.3.
        quake.mag = ((double) AppUtils.toInt(partOrEmpty(values, magnitude), 0)) / 10;
        quake.magType = partOrEmpty(values, magType);
        quake.distanceKm = ((double) AppUtils.toInt(partOrEmpty(values, depth), 0)) / 10.0;
        quake.sourceId = AppUtils.toInt(partOrEmpty(values, providerId), 0);

        String networkName = partOrEmpty(values, sourceName);
        // When the source name field is blank, the network name is looked up from sourceId
        // instead.
        quake.src = networkName.isEmpty() ? QuakeConfig.getNetworkName(quake.sourceId) : networkName;

        // child quakes end here
        if (quake.parentId > 0) {
            return quake;
        }

        quake.lat = AppUtils.toDouble(partOrEmpty(values, sourceName + 1));
        quake.lon = AppUtils.toDouble(partOrEmpty(values, sourceName + 2));
        quake.loc = partOrEmpty(values, sourceName + 3)
                .replace("YUNANISTAN", "Greece")
                .replace("BULGARISTAN", "Bulgaria");

        quake.intensity = 0;
        quake.rank = 0;

        // rank holds the distance from refLat/refLon only when calcLocalDistance is true, and 0
        // otherwise. intensity is estimated only for magnitudes above 2.1.
        if(calcLocalDistance) {
            quake.rank = AppUtils.calculateDistance(refLat, refLon, quake.lat, quake.lon);
            if(quake.mag > 2.1){
                quake.intensity = AppUtils.estimateMinMagnitude(quake.mag,quake.distanceKm,quake.rank);
            }
        }

        quake.onWater = "w".equals(partOrEmpty(values, sourceName + 4));
        quake.country = partOrEmpty(values, sourceName + 5);

        quake.subregion = "";

        quake.continent = AppUtils.toInt(partOrEmpty(values, sourceName + 6), 0);
        quake.state = AppUtils.toInt(partOrEmpty(values, sourceName + 7), 0);

        // a trailing # is replaced by the country name
        if(quake.loc.endsWith("#")){
            String countryName = countryName(quake.country);
            if(countryName!=null && !countryName.isEmpty()) {
                quake.loc = quake.loc.substring(0,quake.loc.length()-1)+", "+countryName;
            } else {
                quake.loc = quake.loc.substring(0,quake.loc.length()-1);
            }
        }

        quake.shortLocation = AppUtils.shortenLocation(quake.loc);
        quake.status = AppUtils.toInt(partOrEmpty(values, sourceName + 8), 0);
        quake.type = AppUtils.toInt(partOrEmpty(values, sourceName + 9), 0);
        quake.reports = AppUtils.toInt(partOrEmpty(values, sourceName + 10), 0);

        // reject implausible magnitudes and records without coordinates
        if(quake.mag > 9.9 || quake.lat == 0d && quake.lon == 0d){
            return null;
        }

        return quake;
    }
}
