/*
 * Takes a snapshot of the map's load settings once, in the constructor, and later hands every
 * value unchanged to the static QuakeMapFragment.loadQuakesFor, along with the fragment. The class
 * has no logic of its own. All fields are final, so whichever thread calls run sees the values
 * exactly as they were set when the task was built.
 */
package activity;

import app.data.Location2;

import com.garmetec.garmetec.QuakeMapFragment;

/**
 * One quake load of the map, run on the map's loader executor. It carries the settings read on
 * the main thread when the load was requested, so the loader thread reads no views or prefs.
 */
public final class LoadQuakesTask implements Runnable {

    private final QuakeMapFragment fragment;
    private final int id;
    private final boolean firstLoad;
    private final boolean compactMode;
    private final boolean useMultipleMaps;
    private final boolean limitToGlobalMag;
    private final long listMode;
    private final int quakeId;
    private final int timeRangeType;
    private final int year;
    private final int month;
    private final int day;
    private final int maxAge;
    private final boolean useMiles;
    private final double defaultMinMagWorld;
    private final double minMagLocal;
    private final boolean useMainList;
    private final boolean showLocalQuakes;
    private final double maxDistance;
    private final Location2 localLoc;
    /**
     * Only the array reference is stored, not its contents, so changes the caller makes to the
     * array before run executes will show up in the load.
     */
    private final Location2[] listLocs;

    /**
     * Several neighbouring parameters share a type (year, month, day, maxAge and the booleans), so
     * swapped arguments still compile; call sites must keep exactly this order.
     */
    public LoadQuakesTask(QuakeMapFragment fragment, int id, boolean firstLoad, boolean compactMode, boolean useMultipleMaps,
                          boolean limitToGlobalMag, long listMode, int quakeId, int timeRangeType, int year, int month, int day,
                          int maxAge, boolean useMiles, double defaultMinMagWorld, double minMagLocal, boolean useMainList,
                          boolean showLocalQuakes, double maxDistance, Location2 localLoc, Location2[] listLocs) {
        this.fragment = fragment;
        this.id = id;
        this.firstLoad = firstLoad;
        this.compactMode = compactMode;
        this.useMultipleMaps = useMultipleMaps;
        this.limitToGlobalMag = limitToGlobalMag;
        this.listMode = listMode;
        this.quakeId = quakeId;
        this.timeRangeType = timeRangeType;
        this.year = year;
        this.month = month;
        this.day = day;
        this.maxAge = maxAge;
        this.useMiles = useMiles;
        this.defaultMinMagWorld = defaultMinMagWorld;
        this.minMagLocal = minMagLocal;
        this.useMainList = useMainList;
        this.showLocalQuakes = showLocalQuakes;
        this.maxDistance = maxDistance;
        this.localLoc = localLoc;
        this.listLocs = listLocs;
    }

    @Override
    public void run() {
        // loadQuakesFor is static, so the fragment is passed in explicitly, and the arguments
        // follow the constructor's order.
        QuakeMapFragment.loadQuakesFor(fragment, id, firstLoad, compactMode, useMultipleMaps, limitToGlobalMag,
                listMode, quakeId, timeRangeType, year, month, day, maxAge, useMiles, defaultMinMagWorld,
                minMagLocal, useMainList, showLocalQuakes, maxDistance, localLoc, listLocs);
    }
}
