/*
 * Keeps the saved locations as a JSON array in the "loc_cache" preferences file, plus an in-memory
 * copy tagged with the stored version counter "v". readCachedLocations returns the memory copy
 * while its version matches the stored one. Otherwise it parses the stored JSON, or calls
 * rebuildLocationCache when no JSON is stored. rebuildLocationCache reads Location2.loadAllSorted,
 * writes fresh JSON, increments "v" and replaces both static fields. loadLocations trims the
 * result to a count that depends on entitlement.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.garmetec.garmetec.MyApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class LocationCache {
    /**
     * Stored versions read with default 0 and rebuilt versions start at 1, so -1 can match neither
     * before the first load.
     */
    private static volatile long cacheVersion = -1L;
    private static volatile Location2[] cachedLocations = null;

    public static Location2[] loadLocations(Context context) {
        Location2[] arr = LocationCache.readCachedLocations(context);
        boolean isPremium = MyApplication.isEntitled();
        // Example: with 5 cached locations a non-entitled user gets the first 2, and an entitled
        // user gets all 5.
        int cap = isPremium ? 100 : 2;
        if (arr.length <= cap) {
            return arr;
        }
        Location2[] sub = new Location2[cap];
        System.arraycopy(arr, 0, sub, 0, cap);
        return sub;
    }

    public static Location2[] readCachedLocations(Context context) {
		  SharedPreferences sp = context.getSharedPreferences("loc_cache", Context.MODE_PRIVATE);
		  long v = sp.getLong("v", 0L);
		  Location2[] cached = cachedLocations;
		  // Both checks must hold; a rebuild increments "v", so a memory copy from before it is
		  // parsed again.
		  if (cached != null && cacheVersion == v) {
		      return cached;
		  }
		  String json = sp.getString("json", "");
		  if (json == null || json.isEmpty()) {
		      // The rebuild also writes the JSON and the new version, so the next call takes the
		      // fast path.
		      return LocationCache.rebuildLocationCache(context);
		  }
		  Location2[] parsed = LocationCache.parseLocationsJson(json);
		  cachedLocations = parsed;
		  cacheVersion = v;
		  return parsed;
    }

    private static Location2[] parseLocationsJson(String json) {
        try {
            JSONArray arr = new JSONArray(json);
            int count = arr.length();
            if (count <= 0) {
                return new Location2[0];
            }
            List<Location2> list = new ArrayList(count);
            for (int i = 0; i < count; ++i) {
                JSONObject o = arr.getJSONObject(i);
                Location2 loc = new Location2();
                loc.rowId = o.optLong("id", 0L);
                loc.name = o.optString("n", "");
                loc.lat = o.optDouble("la", 0.0);
                loc.lon = o.optDouble("lo", 0.0);
                // The three flags default to true when missing, the list floor to 2.0 and the
                // distance to 100.0.
                loc.alertOn = o.optBoolean("ao", true);
                loc.shown = o.optBoolean("sc", true);
                loc.showInList = o.optBoolean("sl", true);
                loc.minMag = o.optDouble("mma", Location2.defaultMinMag);
                loc.minMagList = o.optDouble("mml", 2.0);
                loc.setMaxDist(o.optDouble("d", 100.0));
                list.add(loc);
            }
            return list.toArray(new Location2[0]);
        } catch (Throwable t) {
            return new Location2[0];
        }
    }

    public static Location2[] rebuildLocationCache(Context context) {
        List<Location2> list = new ArrayList();
        try {
            Location2[] locs = Location2.loadAllSorted();
            if (locs != null) {
                Collections.addAll(list, locs);
            }
        } catch (Throwable throwable) {
        }
        Location2[] arr = list.isEmpty() ? new Location2[]{} : list.toArray(new Location2[0]);
        String json = LocationCache.locationsToJson(arr);
        SharedPreferences sp = context.getSharedPreferences("loc_cache", Context.MODE_PRIVATE);
        // The version grows from the stored value, so any memory copy tagged with the old version
        // misses on its next read.
        long next = sp.getLong("v", 0L) + 1L;
        sp.edit().putLong("v", next).putString("json", json).apply();
        cachedLocations = arr;
        cacheVersion = next;
        return arr;
    }

    private static String locationsToJson(Location2[] locs) {
        try {
            JSONArray arr = new JSONArray();
            for (Location2 l : locs) {
                // Null entries are skipped, so the JSON can hold fewer objects than the array.
                if (l == null) continue;
                JSONObject o = new JSONObject();
                o.put("id", l.rowId);
                o.put("n", l.name);
                o.put("la", l.lat);
                o.put("lo", l.lon);
                o.put("ao", l.alertOn);
                o.put("sc", l.shown);
                o.put("sl", l.showInList);
                o.put("mma", l.minMag);
                o.put("mml", l.minMagList);
                // Keys must stay identical to those read in parseLocationsJson, or values fall
                // back to its defaults.
                o.put("d", l.getMaxDist());
                arr.put(o);
            }
            return arr.toString();
        } catch (Throwable t) {
            return "[]";
        }
    }
}
