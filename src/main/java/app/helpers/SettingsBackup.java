/*
 * Copies the app's preferences XML file to and from a content Uri, and keeps a one-shot JSON
 * snapshot of saved locations inside the preferences. exportPrefs and importPrefs stream the file
 * byte for byte and report failure as false instead of throwing. saveLocationsBackup writes every
 * non-null Location2 into a JSON array under one key. restoreLocationsBackup clears the locations
 * table, recreates each entry from that array, and then always removes the key, so a snapshot can
 * be restored once.
 */
package app.helpers;

import app.data.DbManager;
import app.data.Location2;
import app.data.LocationCache;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.garmetec.garmetec.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SettingsBackup {


    /**
     * The name is fixed and does not depend on ctx; prefsFile places it in the shared_prefs
     * folder.
     */
    public static String prefsFileName(Context ctx) {
        return "com.garmetec.app.PREFERENCES.xml";
    }

    public static File prefsFile(Context ctx) {
        // The path is built by hand as dataDir/shared_prefs/name, using the standard on-disk
        // location of Android preference files.
        File baseDir = new File(ctx.getApplicationInfo().dataDir, "shared_prefs");
        return new File(baseDir, prefsFileName(ctx));
    }

    public static boolean exportPrefs(Context ctx, Uri dest) {
        File src = prefsFile(ctx);
        // Returns false when the preferences file has never been written.
        if (!src.exists()) return false;

        try (InputStream in = new FileInputStream(src);
             OutputStream out = ctx.getContentResolver().openOutputStream(dest)) {
            // A content provider can return a null stream; this counts as failure.
            if (out == null) return false;
            byte[] buf = new byte[8192];
            int r;
            while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
            out.flush();
            return true;
        } catch (Exception e) {
            Log.e("TEST", "Error exporting prefs", e);
            return false;
        }
    }

    /**
     * Overwrites the preferences file with the bytes from src and creates shared_prefs first if
     * needed. It returns false when the folder cannot be created, the provider returns no stream,
     * or any read or write throws; a throw mid-copy can leave the file partly written.
     */
    public static boolean importPrefs(Context ctx, Uri src) {
        File dst = prefsFile(ctx);
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            if (!parent.mkdirs()) {
                Log.e("TEST","Could not create shared_prefs dir");
                return false;
            }
        }
        try (InputStream in = ctx.getContentResolver().openInputStream(src)) {

            if (in == null) return false;

            // Opening without append truncates the existing file before the new bytes go in.
            try (OutputStream out = new FileOutputStream(dst, /*append=*/false)) {
            byte[] buf = new byte[8192];
            int r;
            while ((r = in.read(buf)) > 0) {
                out.write(buf, 0, r);
            }
            out.flush();
            }
        } catch (Exception e) {
            DiagnosticReport.log( "SettingsBackupHelper Error imp prefs "+e );
            return false;
        }
        return true;
    }

    /**
     * Preference key that holds the snapshot between saveLocationsBackup and
     * restoreLocationsBackup.
     */
    private static final String KEY_BACKUP_LOCATIONS_JSON = "backup_locations_json";

    /** JSON string representation of all locations. */
    private static String buildLocationsJson() {
        // If something throws partway, the objects already added are kept, so the result is always
        // a valid JSON array, possibly empty.
        JSONArray arr = new JSONArray();
        try {
            Location2[] locs = Location2.loadAll();
            if (locs == null) return arr.toString();
            // maxdist is written in whichever unit this preference selects at save time; restore
            // passes the number unchanged to setMaxDist.
            boolean preferMiles = MyApplication.getBoolPref("unitsMiles"); // used only for maxdist
            for (Location2 l : locs) {
                if (l == null) continue;
                JSONObject o = new JSONObject();
                o.put("name", l.name);
                o.put("lat", l.lat);
                o.put("lon", l.lon);
                o.put("alerton", l.alertOn);
                o.put("shown", l.shown);
                o.put("showinlist", l.showInList);
                o.put("minmag", l.minMag);
                o.put("minmaglist", l.minMagList);
                o.put("maxdist", l.maxDistInUnits(preferMiles));
                arr.put(o);
            }
        } catch (Exception ex) {
            Log.e("SettingsBackup", "Error building locations JSON", ex);
        }
        return arr.toString();
    }

    /** Store current locations as JSON in prefs (for later restore). */
    public static void saveLocationsBackup() {
        String json = buildLocationsJson();
        MyApplication.putStringPref(KEY_BACKUP_LOCATIONS_JSON, json);
    }

    public static void clearLocationsBackup() {
        MyApplication.removePref(KEY_BACKUP_LOCATIONS_JSON);
    }


    /** Restore locations previously saved via saveLocationsBackup(). */
    public static void restoreLocationsBackup() {
        String json = MyApplication.getStringPref(KEY_BACKUP_LOCATIONS_JSON);
        try {
            // An absent or empty snapshot returns before anything is deleted; the finally block
            // still removes the key.
            if (json == null || json.isEmpty()) return;
            // Parsing comes before the delete, so malformed JSON throws before existing locations
            // are touched.
            JSONArray arr = new JSONArray(json);
            DbManager.delete(
                    "locations",
                    "");
            // The cache is rebuilt after the delete and again after each saved location, so it
            // matches the table at each step.
            LocationCache.rebuildLocationCache(MyApplication.getInstance());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);

                if (o == null) continue;
                // Missing fields take defaults, e.g. no maxdist gives 100 and no alerton gives
                // true.
                Location2 l = new Location2();
                l.name = o.optString("name", "");
                l.lat = o.optDouble("lat", 0);
                l.lon = o.optDouble("lon", 0);
                l.alertOn = o.optBoolean("alerton", true);
                l.shown = o.optBoolean("shown", true);
                l.showInList = o.optBoolean("showinlist", true);
                l.minMag = o.optDouble("minmag", Location2.defaultMinMag);
                l.minMagList = o.optDouble("minmaglist", Location2.baseLimit);
                double maxDistExport = o.optDouble("maxdist", 100);
                l.setMaxDist(maxDistExport);
                Location2.save(l);
                LocationCache.rebuildLocationCache(MyApplication.getInstance());
            }
        }
        catch (Exception ex) {
            Log.e("SettingsBackup", "Error restoring locations JSON", ex);
        }
        finally {
            // Always clear the backup, also if the try block crashed
            clearLocationsBackup();
        }
    }
}
