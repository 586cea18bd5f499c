package app.data;

import app.activity.QuakeConfig;

import com.garmetec.garmetec.MyApplication;

/**
 * Magnitude limits that decide which feed quakes are handed to the notification check. Network
 * names by source id are in QuakeConfig.getNetworkName.
 */
public abstract class SourceNames {

    /**
     * The lowest magnitude for which any alert path of Notifications.notifyQuake can fire with the
     * current settings: the global floor, saved locations with alerts on, the world and the local
     * minimum. Felt and unconfirmed quakes alert at any magnitude above the floor. With no path
     * enabled nothing can alert, and Double.MAX_VALUE is returned.
     */
    public static double getNotificationMinMag() {
        double floor = QuakeConfig.getMinMagnitude();
        double min = Double.MAX_VALUE;

        if (MyApplication.getBoolPref("notifyFeltQuakes")
                || MyApplication.getBoolPrefWithDefault("notifyUnconfQuakes", false)) {
            min = floor;
        }

        Location2[] locations = LocationCache.loadLocations(MyApplication.getInstance());
        for (Location2 loc : locations) {
            if (loc.alertOn) {
                min = Math.min(min, Math.max(floor, loc.minMag));
            }
        }

        if (MyApplication.getBoolPref("notifyEarthquakes")) {
            min = Math.min(min, MyApplication.getDoublePref("notifyMinMagWorld"));
        }
        if (MyApplication.getBoolPref("notifyEarthquakesLocal")) {
            min = Math.min(min, MyApplication.getDoublePref("notifyMinMagLoc"));
        }

        return min == Double.MAX_VALUE ? min : Math.max(floor, min);
    }
}
