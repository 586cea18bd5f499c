package app.marker;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;

import app.data.DbManager;
import app.data.Fault;
import app.data.PlateBoundary;
import app.helpers.DiagnosticReport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads the faults or plate boundaries of the visible map area from the database off the main
 * thread and draws them as polylines. Fault lines are tagged with the negative fault uid, plate
 * boundaries with the positive uid, as the polyline tap handlers expect.
 */
public class OverlayLoader {

    public interface FaultsCallback {
        void onLoaded(List faults);
        void onError(Throwable t);
    }

    public interface PlatesCallback {
        void onLoaded(List plates);
        void onError(Throwable t);
    }

    private static final String DB_TAG = "OverlayLoader";
    /** Most lines loaded per request, longest first. */
    private static final int MAX_FAULTS = 2000;
    private static final int MAX_PLATES = 3000;

    /** How each line array was drawn (point step and map darkness), to redraw when that changes. */
    private static final Map<SparseArray, Integer> drawnWith = new WeakHashMap<>();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "overlay-loader");
        t.setDaemon(true);
        return t;
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Loads the faults around the bounds; shorter faults only when zoomed in, sooner with
     * showSmall. The callback runs on the main thread unless the request was cancelled.
     */
    public Future requestFaults(LatLngBounds bounds, float zoom, boolean showSmall, FaultsCallback callback) {
        int minLength = zoom < 4f ? 100 : zoom < 6f ? 30 : zoom < 8f ? 10 : 0;
        if (showSmall) minLength /= 2;
        final int minLen = minLength;
        return executor.submit(() -> {
            try {
                List faults = query("faults", bounds, minLen, MAX_FAULTS, true);
                if (Thread.currentThread().isInterrupted()) return;
                mainHandler.post(() -> callback.onLoaded(faults));
            } catch (Throwable t) {
                DiagnosticReport.log("OverlayLoader: faults failed " + t);
                mainHandler.post(() -> callback.onError(t));
            }
        });
    }

    /**
     * Loads the plate boundaries around the bounds; short segments only when zoomed in. The
     * callback runs on the main thread unless the request was cancelled.
     */
    public Future requestPlates(LatLngBounds bounds, float zoom, PlatesCallback callback) {
        final int minLen = zoom < 3f ? 200 : zoom < 5f ? 50 : 0;
        return executor.submit(() -> {
            try {
                List plates = query("pboundaries", bounds, minLen, MAX_PLATES, false);
                if (Thread.currentThread().isInterrupted()) return;
                mainHandler.post(() -> callback.onLoaded(plates));
            } catch (Throwable t) {
                DiagnosticReport.log("OverlayLoader: plates failed " + t);
                mainHandler.post(() -> callback.onError(t));
            }
        });
    }

    /** Stops the loader thread; requests made afterwards are refused. */
    public void shutdown() {
        executor.shutdownNow();
    }

    /**
     * Rows whose center lies in the bounds widened by half their size (at least 2 degrees), since
     * a line reaches beyond its center. Longitude ranges across the date line are split.
     */
    private static List query(String table, LatLngBounds bounds, int minLength, int limit, boolean faults) {
        List result = new ArrayList();
        StringBuilder where = new StringBuilder("linestring IS NOT NULL AND linestring != '' AND length >= ?");
        List<String> args = new ArrayList<>();
        args.add(Integer.toString(minLength));
        if (bounds != null) {
            double south = bounds.southwest.latitude, north = bounds.northeast.latitude;
            double west = bounds.southwest.longitude, east = bounds.northeast.longitude;
            double latMargin = Math.max(2.0, (north - south) * 0.5);
            where.append(" AND centerlat BETWEEN ? AND ?");
            args.add(Long.toString((long) Math.floor(south - latMargin)));
            args.add(Long.toString((long) Math.ceil(north + latMargin)));
            double lonSpan = east >= west ? east - west : east + 360.0 - west;
            double lonMargin = Math.max(2.0, lonSpan * 0.5);
            if (lonSpan + 2 * lonMargin < 360.0) {
                double from = PlateBoundary.normalizeLongitude(west - lonMargin);
                double to = PlateBoundary.normalizeLongitude(east + lonMargin);
                if (from <= to) where.append(" AND centerlon BETWEEN ? AND ?");
                else where.append(" AND (centerlon >= ? OR centerlon <= ?)");
                args.add(Long.toString((long) Math.floor(from)));
                args.add(Long.toString((long) Math.ceil(to)));
            }
        }
        SQLiteDatabase db = DbManager.getInstance().openDatabase(DB_TAG);
        if (db == null) return result;
        Cursor c = null;
        try {
            c = db.query(table, null, where.toString(), args.toArray(new String[0]), null, null,
                    "length DESC", Integer.toString(limit));
            while (c.moveToNext()) {
                if (Thread.currentThread().isInterrupted()) break;
                result.add(faults ? Fault.fromCursor(c) : PlateBoundary.fromCursor(c));
            }
        } finally {
            if (c != null) c.close();
            DbManager.getInstance().releaseDatabase(DB_TAG);
        }
        return result;
    }

    /** Every step-th point is kept when zoomed out. */
    private static int pointStep(float zoom) {
        return zoom < 4f ? 8 : zoom < 6f ? 4 : zoom < 8f ? 2 : 1;
    }

    /** Satellite and hybrid maps are dark, so lines get their light colors there. */
    private static boolean isDarkMap(GoogleMap map) {
        int type = map.getMapType();
        return type == GoogleMap.MAP_TYPE_SATELLITE || type == GoogleMap.MAP_TYPE_HYBRID;
    }

    /**
     * Removes the lines not in the list and draws the missing ones; all are redrawn when the
     * point step or map darkness changed since the last draw. lines is keyed by uid.
     */
    private static void prepareLines(SparseArray lines, int drawKey, Set<Integer> wanted) {
        Integer previous = drawnWith.get(lines);
        boolean redrawAll = previous == null || previous != drawKey;
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (redrawAll || !wanted.contains(lines.keyAt(i))) {
                ((Polyline) lines.valueAt(i)).remove();
                lines.removeAt(i);
            }
        }
        drawnWith.put(lines, drawKey);
    }

    public static void drawFaults(List faults, SparseArray lines, GoogleMap map, float zoom) {
        if (map == null || faults == null) return;
        int step = pointStep(zoom);
        boolean dark = isDarkMap(map);
        Set<Integer> wanted = new HashSet<>();
        for (Object o : faults) wanted.add(((Fault) o).uid);
        prepareLines(lines, step * 2 + (dark ? 1 : 0), wanted);
        for (Object o : faults) {
            Fault fault = (Fault) o;
            if (lines.get(fault.uid) != null) continue;
            try {
                Polyline line = Fault.drawOn(fault, map, step, dark);
                if (line == null) continue;
                line.setTag(-fault.uid);
                lines.put(fault.uid, line);
            } catch (RuntimeException e) {
                DiagnosticReport.log("OverlayLoader: bad fault line " + fault.uid + " " + e);
            }
        }
    }

    public static void drawPlates(List plates, SparseArray lines, GoogleMap map, float zoom) {
        if (map == null || plates == null) return;
        int step = pointStep(zoom);
        Set<Integer> wanted = new HashSet<>();
        for (Object o : plates) wanted.add(((PlateBoundary) o).uid);
        // createPolyline widens the lines at zoom 4 and 6, so those steps count as a change too
        int widthStep = zoom >= 6f ? 2 : zoom >= 4f ? 1 : 0;
        prepareLines(lines, step * 3 + widthStep, wanted);
        for (Object o : plates) {
            PlateBoundary plate = (PlateBoundary) o;
            if (lines.get(plate.uid) != null) continue;
            try {
                Polyline line = PlateBoundary.createPolyline(plate, map, step, false);
                if (line == null) continue;
                line.setTag(plate.uid);
                lines.put(plate.uid, line);
            } catch (RuntimeException e) {
                DiagnosticReport.log("OverlayLoader: bad plate line " + plate.uid + " " + e);
            }
        }
    }
}
