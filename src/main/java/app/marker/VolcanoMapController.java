/*
 * Wraps a MapView and its GoogleMap: forwards lifecycle calls, configures the map once it arrives,
 * tracks camera motion and the last touch, and redraws fault and plate polylines after the camera
 * settles. create hands the controller to getMapAsync, and onMapReady then applies the stored
 * camera and map type, installs the camera listeners and notifies the MapListener. Each camera
 * idle runs refreshOverlays, which rebuilds the scale bar and schedules debounced overlay loads
 * whose results are checked against a generation counter before drawing. release tears all of this
 * down and returns the listener to a default that forwards to MapAttacher.
 */
package app.marker;

import app.activity.ScaleBarView;
import app.activity.LocationHelper2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

public final class VolcanoMapController implements OnMapReadyCallback {

    private GoogleMap googleMap;
    private MapView mapView;

    /**
     * Set true in onMapReady; nothing in this class sets it back.
     */
    public boolean ready = false;
    // --- Touch-Tracking ---
    public Point lastTouch = null;
    /**
     * Uptime milliseconds of the last down, pointer-down or up event, paired with lastTouch in
     * view pixel coordinates.
     */
    public long lastTouchTime = 0;
    // --- Generation-Tracking, verwirft veraltete Overlay-Ergebnisse ---
    private final AtomicLong cameraGeneration = new AtomicLong(0);
    private Future platesFuture;
    private Future faultsFuture;

    private final Activity activity;

    private ViewGroup overlayContainer;
    private ScaleBarView scaleView;

    private LatLng center = new LatLng(0, 0);
    private float zoom = 4f;
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;

    private float lastZoom = 4f;
    /**
     * Values are Polyline objects keyed by the loader; the clear methods cast each value to
     * Polyline, so nothing else may be stored here.
     */
    private final SparseArray faultLines = new SparseArray<>();
    private final SparseArray plateLines = new SparseArray<>();

    /**
     * Tag attached to markers; trimMarkers reads pinned to spare a marker and rank as its sort
     * key.
     */
    public static final class MarkerTag {
        public final int key;
        public final int kind;
        public boolean pinned;
        public int rank;
        public void setPinned(boolean pinned) { this.pinned = pinned; }

        public MarkerTag(int key, int kind, int rank) {
            this.key = key;
            this.kind = kind;
            this.pinned = false;
            this.rank = rank;
        }
    }

    // Overlays
    private OverlayLoader faultAdapter, plateAdapter;

    // Handler
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so removeCallbacks in refreshOverlays can cancel the pending post
     * before a new one is queued.
     */
    private final Runnable platesRunnable = this::loadPlates;

    /**
     * onMapAttached fires from onMapReady and from attach when the map already exists,
     * onZoomChanged from every refreshOverlays, onDetached from release.
     */
    public interface MapListener {
        void onMapAttached(GoogleMap map, VolcanoMapController controller);
        void onZoomChanged(float zoom, boolean zoomedOut, boolean hasChanged);
        void onDetached(VolcanoMapController controller);
    }
    /**
     * Starts as, and after release returns to, a listener that forwards every callback to
     * MapAttacher.
     */
    private MapListener listener = createEmptyListener();

    public VolcanoMapController(Activity activity) {
        this.activity = activity;
    }


    /**
     * Returns false so the event is not consumed and map gestures keep working; only down,
     * pointer-down and up update lastTouch.
     */
    private boolean rememberTouch(View v, MotionEvent e) {
        int a = e.getActionMasked();

        if (a == MotionEvent.ACTION_DOWN
                || a == MotionEvent.ACTION_POINTER_DOWN
                || a == MotionEvent.ACTION_UP
        ) {
            lastTouch = new Point((int) e.getX(), (int) e.getY());
            lastTouchTime = SystemClock.uptimeMillis();
        }
        return false; // Touch weiterreichen
    }


    // Gesture-/Movement-Tracking
    private volatile boolean gestureInProgress = false;
    /**
     * Set by the camera callbacks, cleared on idle and in release, and read together in isIdle.
     */
    private volatile boolean cameraMoving = false;
    private final Runnable faultsRunnable = this::loadFaults;

    // =====================================================================================
    // Lifecycle
    // =====================================================================================

    public void create(MapView mapView, Bundle savedInstanceState) {
        // onCreate must run before getMapAsync; the map itself only becomes available when
        // onMapReady is called back.
        this.mapView = mapView;
        this.mapView.onCreate(savedInstanceState);
        this.mapView.getMapAsync(this);
    }

    public void onStart() {
        if (mapView != null) mapView.onStart();
    }
    public void onStop() {
        if (mapView != null) mapView.onStop();
    }
    public void onPause() {
        if (mapView != null) mapView.onPause();
    }
    public void onResume() {
        if (mapView != null) {
            mapView.onResume();
        }
        // Overlays beim Resume erneut zeichnen
        if (googleMap != null) {
            // Posted to the main-thread handler instead of called directly, so the refresh runs
            // after this lifecycle callback returns; location permission is read again as well.
            handler.post(this::refreshOverlays);
            updateLocationLayer();
        }
    }
    public void onSaveInstanceState(Bundle out) {
        if (mapView != null) mapView.onSaveInstanceState(out);
    }
    public void onLowMemory() {
        if (mapView != null) mapView.onLowMemory();
    }

    /**
     * After release mapView is null, so this does nothing.
     */
    public void onDestroy() {
        if (mapView != null) mapView.onDestroy();
    }

    /**
     * Removes the scale bar from whatever parent holds it and drops the reference so updateScale
     * can add a fresh one.
     */
    public void removeScale() {
        if (scaleView != null) {
            ViewParent p = scaleView.getParent();
            if (p instanceof ViewManager)
                ((ViewManager)p).removeView(scaleView);
            scaleView = null;
        }
    }

    /**
     * Bumps the generation first so callbacks already in flight drop their results, then cancels
     * pending requests. Polylines are removed while googleMap is still set, map listeners are
     * cleared and the map emptied, and the MapView is destroyed and nulled, which turns later
     * lifecycle forwards into no-ops.
     */
    public void release() {
        cameraGeneration.incrementAndGet();
        gestureInProgress = false;
        cameraMoving = false;
        if (platesFuture != null) {
            platesFuture.cancel(true);
            platesFuture = null;
        }
        if (faultsFuture != null) {
            faultsFuture.cancel(true);
            faultsFuture = null;
        }
        clearPlateLines();
        clearFaultLines();
        removeScale();
        overlayContainer = null;
        GoogleMap g = googleMap;
        if (g != null) {
            g.setOnMarkerClickListener(null);
            g.setOnCameraIdleListener(null);
            g.setOnCameraMoveListener(null);
            g.setOnCameraMoveStartedListener(null);
            g.setOnMapClickListener(null);
            g.setInfoWindowAdapter(null);
            g.setOnInfoWindowClickListener(null);
            g.setInfoWindowAdapter(null);
            g.setOnMarkerClickListener(null);
            g.setOnPolylineClickListener(null);
            g.setOnMyLocationButtonClickListener(null);
            g.setOnCircleClickListener(null);
            g.clear();
        }
        plateAdapter = null;
        faultAdapter = null;
        MapView view = mapView;
        if (view != null) {
            view.setOnTouchListener(null);
            touchListening = false;
            view.onDestroy();
            mapView = null;
        }
        googleMap = null;
        // The outgoing listener hears onDetached before it is replaced by the default one.
        listener.onDetached(this);
        listener = createEmptyListener();
    }


    /**
     * Trims only when the count exceeds limit + 50. A first pass removes hidden, unpinned markers
     * without an open info window until that threshold is reached; if still above, a second pass
     * sorts the remaining unpinned markers that carry a MarkerTag and removes them down to limit.
     * Example: limit 100 with 180 markers gives a threshold of 150, so up to 30 hidden markers go
     * first; if 160 remain, up to 60 more are removed.
     */
    public static void trimMarkers(SparseArray<Marker> indexToMarker, Set<Marker> managed, int limit) {
        if (indexToMarker == null) return;
        int total = indexToMarker.size();
        int max = limit + 50;
        int over = total - max;
        if (over <= 0) return;
        int remove = over;
        for (int i = 0; i < indexToMarker.size() && remove > 0; i++) {
            int indexKey = indexToMarker.keyAt(i);
            Marker m = indexToMarker.valueAt(i);
            // Visible markers are spared in this pass.
            if (m == null || m.isInfoWindowShown() || m.isVisible()) continue;
            Object data = m.getTag();
            boolean pinned = data instanceof MarkerTag && ((MarkerTag) data).pinned;
            if (pinned) continue;
            // Kandidat: nicht gepinnt, nicht infoOpen
            managed.remove(m);
            m.remove();
            indexToMarker.remove(indexKey);
            remove--;
            // SparseArray.remove leaves a gap that the next size or keyAt call compacts, shifting
            // later entries down one slot, so the index steps back to visit the entry that moved
            // into it.
            i--;
        }
        total = indexToMarker.size();
        over = total - max;
        if (over <= 0) return;
        // From here the target is limit itself, not limit + 50.
        remove = total - limit;
        List<MarkerSortKey> candidates = new ArrayList<>(indexToMarker.size());
        for (int i = 0; i < indexToMarker.size(); i++) {
            int indexKey = indexToMarker.keyAt(i);
            Marker m = indexToMarker.valueAt(i);
            if (m == null || m.isInfoWindowShown()) continue;
            Object data = m.getTag();
            if (!(data instanceof MarkerTag)) continue;
            MarkerTag tag = (MarkerTag) data;
            if (tag.pinned) continue;
            // The third argument is the marker's visibility, so the sort puts hidden markers
            // before visible ones, then lower rank, then lower key.
            candidates.add(new MarkerSortKey(indexKey, tag.rank, m.isVisible()));
        }
        // Sortieren: zuerst Info-Fenster, dann Markertyp, dann Indexschlüssel
        Collections.sort(candidates, (a,b) -> compareMarkers(a,b));
        for (int i = 0; i < candidates.size() && remove > 0; i++) {
            int indexKey = candidates.get(i).markerKey;
            Marker m = indexToMarker.get(indexKey);
            // Info window and pin state are checked again per removal; each marker leaves managed,
            // the map and the index together so the three stay in step.
            if (m == null || m.isInfoWindowShown()) continue;

            Object data = m.getTag();
            boolean pinned = data instanceof MarkerTag && ((MarkerTag) data).pinned;
            if (pinned) continue;
            managed.remove(m);
            m.remove();
            indexToMarker.remove(indexKey);
            remove--;
        }
    }

    /**
     * Vergleich für Sortierung.
     */
    private static int compareMarkers(MarkerSortKey a, MarkerSortKey b) {
        // zuerst Marker ohne offenes Info-Fenster
        if (a.infoShown != b.infoShown) return a.infoShown ? 1 : -1;
        // dann nach Typ
        int cat = Integer.compare(a.markerKind, b.markerKind);
        // Equal flag and kind fall through to the key, so distinct keys always get a fixed order.
        if (cat != 0) return cat;
        // zuletzt nach Index
        return Integer.compare(a.markerKey, b.markerKey);
    }

    // =====================================================================================
    // Internals
    // =====================================================================================



    private void onCameraMoveStarted(int reason) {
        // REASON_GESTURE marks a user drag or pinch; camera moves started by code set cameraMoving
        // but leave gestureInProgress false.
        cameraMoving = true;
        gestureInProgress = (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
    }

    private void onCameraMove() {
        cameraMoving = true;
    }

    private void onCameraIdle() {
        cameraMoving = false;
        gestureInProgress = false;
        // Daten dürfen jetzt nachgeladen werden
        refreshOverlays();
    }

    /**
     * Same tracking as rememberTouch, but installed on the MapView itself in onMapReady, while
     * rememberTouch goes on the inner surface found by attach.
     */
    private boolean rememberTouchOnMap(View v, MotionEvent e) {
        int a = e.getActionMasked();
        if (a == MotionEvent.ACTION_DOWN
                || a == MotionEvent.ACTION_POINTER_DOWN
                || a == MotionEvent.ACTION_UP) {
            lastTouch = new Point((int)e.getX(), (int)e.getY());
            lastTouchTime = SystemClock.uptimeMillis();
        }
        return false;
    }

    /**
     * Sort snapshot for trimMarkers, filled from the marker key, the tag's rank and the marker's
     * visibility.
     */
    private static final class MarkerSortKey {
        final int markerKey;
        final int markerKind;
        final boolean infoShown;
        MarkerSortKey(int key, int type, boolean infoShown) {
            this.markerKey = key;
            this.markerKind = type;
            this.infoShown = infoShown;
        }
    }


    @SuppressLint("MissingPermission")
    private void updateLocationLayer() {
        if (googleMap == null) return;

        // Either fine or coarse permission enables the location dot and button; if the map still
        // throws SecurityException, both are switched off.
        boolean hasPerm = ContextCompat.checkSelfPermission(MyApplication.getInstance(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MyApplication.getInstance(),
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;

        try {
            googleMap.setMyLocationEnabled(hasPerm);
            UiSettings settings = googleMap.getUiSettings();

            settings.setMyLocationButtonEnabled(hasPerm);
        } catch (SecurityException e) {
            googleMap.setMyLocationEnabled(false);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        }
    }

    /**
     * Uses the center, zoom and map type stored before the map arrived; called only from
     * onMapReady, where googleMap is already set.
     */
    private void applyCamera() {
        googleMap.setMapType(mapType);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, zoom));
    }

    @SuppressLint("ClickableViewAccessibility")
    private void attachTouchListener(View mapSurface) {
        // Touch nur für Last-Touch-Tracking
        touchListening = true;
        mapSurface.setOnTouchListener(this::rememberTouch);
    }

    /**
     * Set once the surface listener is installed; attach skips installing another while it is
     * true, and release resets it.
     */
    private boolean touchListening = false;

    /**
     * Depth-first search returning the first SurfaceView or TextureView under v, or null if none
     * exists yet.
     */
    private View findMapSurface(View v) {
        if (v instanceof SurfaceView || v instanceof TextureView) return v;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View c = findMapSurface(vg.getChildAt(i));
                if (c != null) return c;
            }
        }
        return null;
    }


    /**
     * Compares the zoom with lastZoom: going from 6 to 5 makes zoomChanged and zoomedOut true, an
     * unchanged zoom makes both false. Each overlay load is debounced by removing its pending run
     * and posting a new one 200 ms (plates) or 250 ms (faults) later, so several idle events in
     * quick succession cause one load; with no adapter or the preference off, that overlay's lines
     * are cleared instead.
     */
    private void refreshOverlays() {
        if (googleMap == null) return;
        float zoom = getZoom();
        boolean zoomChanged = lastZoom != zoom;
        boolean zoomedOut = lastZoom > zoom;
        lastZoom = zoom;
        updateScale();
        if (plateAdapter != null && MyApplication.getBoolPref("showPlates")) {
            handler.removeCallbacks(platesRunnable);
            handler.postDelayed(platesRunnable, 200);
        } else {
            clearPlateLines();
        }

        if (faultAdapter != null && MyApplication.getBoolPref("showFaults")) {
            handler.removeCallbacks(faultsRunnable);
            handler.postDelayed(faultsRunnable, 250);
        } else {
            clearFaultLines();
        }
        if (listener != null) listener.onZoomChanged(zoom, zoomedOut, zoomChanged);
    }


    // =====================================================================================
    // Public API
    // =====================================================================================

    public boolean isIdle() {
        // True only when no gesture and no camera movement is in progress.
        return !gestureInProgress && !cameraMoving;
    }

    /**
     * Each polyline is removed from the map before the index is emptied; clearing the array alone
     * would leave the lines drawn.
     */
    public void clearFaultLines() {
        for (int i = 0; i < faultLines.size(); i++) {
            int key = faultLines.keyAt(i);
            ((Polyline) faultLines.get(key)).remove();
        }
        faultLines.clear();
    }

    public void clearPlateLines() {
        for (int i = 0; i < plateLines.size(); i++) {
            int key = plateLines.keyAt(i);
            ((Polyline) plateLines.get(key)).remove();
        }
        plateLines.clear();
    }

    public void attach(
            MapListener listener,
            MapView mapView) {

        // If the map is already ready the listener hears onMapAttached at once; otherwise
        // onMapReady notifies it later.
        this.listener = listener;
        if (googleMap != null) this.listener.onMapAttached(googleMap, this);

        this.mapView = mapView;
        if (this.mapView != null) {
            View mapSurface = findMapSurface(this.mapView);
            if (mapSurface != null && !touchListening) attachTouchListener(mapSurface);
        }
    }

    /**
     * Kamera setzen (wird angewendet, sobald die Map bereit ist)
     */
    public void setCamera(LatLng center, float zoom) {
        // Stored for applyCamera, which runs only from onMapReady, so a call after the map is
        // ready does not move the camera.
        this.center = center;
        this.zoom = zoom;
    }

    /**
     * Maptype setzen (wird sofort angewendet, wenn Map schon bereit ist)
     */
    public boolean setMapTypeIfChanged(int mapType) {
        // Before the map is ready the type is only stored for applyCamera and false is returned.
        // Otherwise the map's type is compared before and after: switching from MAP_TYPE_NORMAL to
        // MAP_TYPE_SATELLITE returns true and rebuilds the scale bar, setting the current type
        // again returns false.
        GoogleMap g = getMap();
        if (g == null) {
            this.mapType = mapType;
            return false;
        }
        int before = g.getMapType();
        g.setMapType(mapType);
        int after = g.getMapType();
        if (before != after) {
            updateScale();
            return true;
        }
        return false;
    }

    public void setPlateAdapter(OverlayLoader adapter) {
        plateAdapter = adapter;
    }

    public void setFaultAdapter(OverlayLoader adapter) {
        faultAdapter = adapter;
    }

    public void setOverlayContainer(ViewGroup container) {
        overlayContainer = container;
    }


    @NonNull
    private static MapListener createEmptyListener() {
        return new MapListener() {
            @Override
            public void onMapAttached(
                    GoogleMap map,
                    VolcanoMapController controller) {
                MapAttacher.attach(this, map, controller);
            }

            @Override
            public void onZoomChanged(float zoom, boolean zoomedOut, boolean hasChanged) {
                MapAttacher.zoomChanged(this, zoom, zoomedOut, hasChanged);
            }

            @Override
            public void onDetached(VolcanoMapController controller) {
                MapAttacher.detach(this, controller);
            }
        };
    }


    /**
     * Needs both the map and an overlay container. Any existing scale bar is removed first, so
     * each call leaves at most one, rebuilt with the current dark-map and miles preferences; with
     * the preference off it is only removed.
     */
    public void updateScale() {
        if (googleMap == null)
            return;

        if (overlayContainer == null)
            return;

        if (!MyApplication.getBoolPref("showScale")) {
            removeScale();
            return;
        }

        removeScale();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );

        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);

        // dunkel, wenn der gespeicherte Kartentyp weder normal (1) noch Gelände (3) ist
        boolean dark = MyApplication.getIntPref("mapType") != 3 && MyApplication.getIntPref("mapType") != 1;
        boolean miles = MyApplication.getBoolPref("unitsMiles");

        scaleView = new ScaleBarView(activity, googleMap, dark, miles);
        scaleView.setLayoutParams(lp);
        overlayContainer.addView(scaleView);
    }


    // Fault
    public void loadFaults() {
        if (getMap() == null || faultAdapter == null) return;

        // Generation, zoom and bounds are captured before the request, so the callback draws with
        // the zoom it asked for; any still-pending fault request is cancelled first.
        final long g = getGeneration();
        final float z = getZoom();
        final LatLngBounds b = getVisibleBounds();
        boolean showSmall = MyApplication.getBoolPrefWithDefault("showSmallerFaults", false);

        if (faultsFuture != null) faultsFuture.cancel(true);
        faultsFuture = faultAdapter.requestFaults(b, z, showSmall, new OverlayLoader.FaultsCallback() {
            @Override
            public void onLoaded(List gen) {

                if (getGeneration() != g || getMap() == null) return;
                OverlayLoader.drawFaults(gen, faultLines, getMap(), z);
            }

            @Override
            public void onError(Throwable t) {

            }
        });
    }

    public void loadPlates() {
        // Same flow as loadFaults for plate lines; refreshOverlays posts this only when
        // plateAdapter is non-null.
        if (getMap() == null) return;
        final long g = getGeneration();
        final float z = getZoom();
        final LatLngBounds b = getVisibleBounds();

        if (platesFuture != null) platesFuture.cancel(true);
        platesFuture = plateAdapter.requestPlates(b, z, new OverlayLoader.PlatesCallback() {
            @Override
            public void onLoaded(List gen) {

                if (getGeneration() != g || getMap() == null) return;
                OverlayLoader.drawPlates(gen, plateLines, getMap(), z);
            }

            @Override
            public void onError(Throwable t) {

            }
        });
    }

    /**
     * Animates for 200 ms keeping the current zoom; does nothing before the map is ready or after
     * release.
     */
    public void animateTo(LatLng center) {
        GoogleMap m = googleMap;
        if (m == null) return;
        m.animateCamera(
                CameraUpdateFactory.newLatLng(center),
                200,
                null
        );
    }

    /**
     * Padding is in pixels around the bounds; same 200 ms duration and null guard as animateTo.
     */
    public void animateToBounds(LatLngBounds bounds, int padding) {
        GoogleMap m = googleMap;
        if (m == null) return;

        m.animateCamera(
                CameraUpdateFactory.newLatLngBounds(bounds, padding),
                200,
                null
        );
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        // Stored before updateLocationLayer and applyCamera, which both read googleMap.
        this.googleMap = googleMap;
        this.ready = true;
        MapsInitializer.initialize(activity);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(true);
        updateLocationLayer();
        applyCamera();

        // CameraMove
        googleMap.setOnCameraMoveStartedListener(this::onCameraMoveStarted);
        googleMap.setOnCameraMoveListener(this::onCameraMove);
        googleMap.setOnCameraIdleListener(this::onCameraIdle);
        googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {

                // With a fix the camera jumps there, keeping the zoom but no lower than 8: zoom 5
                // becomes 8, zoom 12 stays 12. Without one a toast is shown. Returning true
                // consumes the click, so the map's own centering does not run.
                if (LocationHelper2.hasGoogleFix) {
                    LatLng myLoc = new LatLng(LocationHelper2.getLatitude(), LocationHelper2.getLongitude());

                    float targetZoom = VolcanoMapController.this.googleMap.getCameraPosition().zoom;
                    if (targetZoom < 8f) targetZoom = 8f;

                    VolcanoMapController.this.googleMap.moveCamera(
                            CameraUpdateFactory.newLatLngZoom(myLoc, targetZoom)
                    );
                }
                else {
                    MyApplication.showToast(mapView.getContext().getString(R.string
                            .warn_no_gps), 1000);
                }
                return true;
            }
        });
        // The listener hears of the map after camera and listeners are set; lastZoom is read
        // afterwards so the first refreshOverlays compares against the applied zoom.
        listener.onMapAttached(googleMap, this);
        lastZoom = getZoom();

        if (mapView != null) {
            mapView.setOnTouchListener((v,e) -> rememberTouchOnMap(v,e));
        }
    }

    // =====================================================================================
    // Getters
    // =====================================================================================

    public GoogleMap getMap() {
        return googleMap;
    }

    /**
     * Returns -1 when no map is attached.
     */
    public float getZoom() {
        GoogleMap g = googleMap;
        return g != null ? g.getCameraPosition().zoom : -1f;
    }

    public long getGeneration() {
        return cameraGeneration.get();
    }

    /**
     * Null before the map is ready and after release.
     */
    public LatLngBounds getVisibleBounds() {
        GoogleMap g = googleMap;
        if (g == null) return null;
        return g.getProjection().getVisibleRegion().latLngBounds;
    }
}
