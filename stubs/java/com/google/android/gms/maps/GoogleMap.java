// Stand-in for the Google Maps SDK's GoogleMap: the map behind a MapView. It keeps its markers,
// circles, polylines, camera position, map type, my-location switch, UI settings and listeners so
// that the code can query them back, and fires the camera listeners (move started / move / idle)
// after each camera change, posted to the main looper. It draws nothing. A tap or drag on the
// MapView is turned into marker, polyline, circle or map clicks and camera pans (see MapView).
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.StandInMapHost;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap implements StandInMapHost {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnCircleClickListener {
        void onCircleClick(Circle circle);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface InfoWindowAdapter {
        View getInfoContents(Marker marker);

        View getInfoWindow(Marker marker);
    }

    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }

    private final MapView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private int nextId;

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), Viewport.MIN_ZOOM, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;

    private Marker infoWindowMarker;
    private View infoWindowView;

    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnPolylineClickListener onPolylineClickListener;
    private OnCircleClickListener onCircleClickListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    private boolean cameraEventsPending;
    private int pendingReason;

    GoogleMap(MapView view) {
        this.view = view;
    }

    // ---- shapes ------------------------------------------------------------------------------

    public Marker addMarker(MarkerOptions options) {
        if (options == null) throw new NullPointerException("MarkerOptions must not be null.");
        Marker m = new Marker(this, "m" + (nextId++), options);
        synchronized (this) {
            markers.add(m);
        }
        return m;
    }

    public Circle addCircle(CircleOptions options) {
        if (options == null) throw new NullPointerException("CircleOptions must not be null.");
        Circle c = new Circle(this, "ci" + (nextId++), options);
        synchronized (this) {
            circles.add(c);
        }
        return c;
    }

    public Polyline addPolyline(PolylineOptions options) {
        if (options == null) throw new NullPointerException("PolylineOptions must not be null");
        Polyline p = new Polyline(this, "pl" + (nextId++), options);
        synchronized (this) {
            polylines.add(p);
        }
        return p;
    }

    /** Removes every marker, circle and polyline. */
    public void clear() {
        synchronized (this) {
            markers.clear();
            circles.clear();
            polylines.clear();
        }
        infoWindowMarker = null;
        infoWindowView = null;
    }

    /** Stand-in only (no Maps SDK call): the markers now on the map. */
    public synchronized List<Marker> standInMarkers() {
        return new ArrayList<>(markers);
    }

    /** Stand-in only (no Maps SDK call): the circles now on the map. */
    public synchronized List<Circle> standInCircles() {
        return new ArrayList<>(circles);
    }

    /** Stand-in only (no Maps SDK call): the polylines now on the map. */
    public synchronized List<Polyline> standInPolylines() {
        return new ArrayList<>(polylines);
    }

    /** Stand-in only (no Maps SDK call): the view the info-window adapter gave for the open window. */
    public View standInInfoWindowView() {
        return infoWindowView;
    }

    @Override
    public void removeObject(Object mapObject) {
        synchronized (this) {
            markers.remove(mapObject);
            circles.remove(mapObject);
            polylines.remove(mapObject);
        }
        if (mapObject == infoWindowMarker) {
            infoWindowMarker = null;
            infoWindowView = null;
        }
    }

    // ---- info windows ------------------------------------------------------------------------

    @Override
    public void showInfoWindow(Marker marker) {
        synchronized (this) {
            if (!markers.contains(marker)) return;
        }
        View v = null;
        if (infoWindowAdapter != null) {
            v = infoWindowAdapter.getInfoWindow(marker);
            if (v == null) v = infoWindowAdapter.getInfoContents(marker);
        }
        if (v == null && marker.getTitle() == null) return;
        infoWindowMarker = marker;
        infoWindowView = v;
    }

    @Override
    public void hideInfoWindow(Marker marker) {
        if (infoWindowMarker == marker) {
            infoWindowMarker = null;
            infoWindowView = null;
        }
    }

    @Override
    public boolean isInfoWindowShown(Marker marker) {
        return marker != null && infoWindowMarker == marker;
    }

    // ---- camera ------------------------------------------------------------------------------

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(viewport());
        postCameraEvents(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, 0, callback);
    }

    /** Moves at once (no animation is played) and then reports the move as finished. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // durationMs is ignored and the move listener fires once, whereas the SDK animates over
        // that time and calls onCameraMove repeatedly during the move.
        camera = update.apply(viewport());
        postCameraEvents(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        if (callback != null) mainHandler.post(callback::onFinish);
    }

    public Projection getProjection() {
        return new Projection(viewport());
    }

    public float getMinZoomLevel() {
        return Viewport.MIN_ZOOM;
    }

    public float getMaxZoomLevel() {
        return Viewport.MAX_ZOOM;
    }

    // ---- map state ---------------------------------------------------------------------------

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION to switch on, else SecurityException. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled) {
            Context c = view.getContext();
            if (c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
            }
        }
        // Only the flag is kept: unlike the SDK, no location dot or my-location button appears and
        // no location is tracked.
        myLocationEnabled = enabled;
    }

    // ---- listeners ---------------------------------------------------------------------------

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        onPolylineClickListener = listener;
    }

    public void setOnCircleClickListener(OnCircleClickListener listener) {
        onCircleClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        // This stub stores the listener but never calls it, as it shows no my-location button; the
        // SDK calls it when the user taps that button.
        onMyLocationButtonClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // ---- internals used by MapView -----------------------------------------------------------

    Viewport viewport() {
        int w = view.getWidth(), h = view.getHeight();
        DisplayMetrics dm = view.getResources().getDisplayMetrics();
        if (w <= 0 || h <= 0) {
            w = dm.widthPixels;
            h = dm.heightPixels;
        }
        return new Viewport(camera, w, h, dm.density);
    }

    void setCamera(CameraPosition position) {
        camera = position;
    }

    /** One burst of started / move / idle per main-looper turn, however many moves happened. */
    private void postCameraEvents(int reason) {
        if (cameraEventsPending) return;
        cameraEventsPending = true;
        pendingReason = reason;
        mainHandler.post(() -> {
            cameraEventsPending = false;
            if (onCameraMoveStartedListener != null) onCameraMoveStartedListener.onCameraMoveStarted(pendingReason);
            if (onCameraMoveListener != null) onCameraMoveListener.onCameraMove();
            if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
        });
    }

    void panStarted() {
        if (onCameraMoveStartedListener != null) {
            onCameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
        }
    }

    void panBy(float dx, float dy) {
        Viewport v = viewport();
        LatLng target = v.fromScreen(v.width / 2.0 - dx, v.height / 2.0 - dy);
        camera = new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing);
        if (onCameraMoveListener != null) onCameraMoveListener.onCameraMove();
    }

    void panEnded() {
        if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
    }

    /** A tap at view pixel (x, y): the top marker, else a clickable polyline, else a clickable circle, else the map. */
    void tap(float x, float y) {
        Viewport v = viewport();
        float touchSlop = 12f * v.density;
        Marker open = infoWindowMarker;
        if (open != null && onInfoWindowClickListener != null && open.isVisible()) {
            // The window sits above the marker's info-window anchor, centred on it.
            double[] p = v.toScreen(open.getPosition());
            float iw = 24f * v.density, ih = 40f * v.density;
            Bitmap b = open.getIcon() != null ? open.getIcon().getBitmap() : null;
            if (b != null) {
                iw = b.getWidth();
                ih = b.getHeight();
            }
            double ax = p[0] + (open.getInfoWindowAnchorU() - open.getAnchorU()) * iw;
            double ay = p[1] + (open.getInfoWindowAnchorV() - open.getAnchorV()) * ih;
            // Unlike the SDK, which tests the tap against the window it drew, a window with no
            // laid-out adapter view is taken here as a fixed 200 by 60 dp box above the anchor.
            float ww = 200f * v.density, wh = 60f * v.density;
            if (infoWindowView != null && infoWindowView.getWidth() > 0) {
                ww = infoWindowView.getWidth();
                wh = infoWindowView.getHeight();
            }
            if (x >= ax - ww / 2 && x <= ax + ww / 2 && y >= ay - wh && y <= ay) {
                onInfoWindowClickListener.onInfoWindowClick(open);
                return;
            }
        }
        Marker hit = null;
        for (Marker m : standInMarkers()) {
            if (!m.isVisible()) continue;
            double[] p = v.toScreen(m.getPosition());
            // A marker without a bitmap icon is tested as a 24 by 40 dp box, widened by 12 dp of
            // touch slop on each side, not by the size of the SDK's default marker image.
            float iw = 24f * v.density, ih = 40f * v.density;
            Bitmap b = m.getIcon() != null ? m.getIcon().getBitmap() : null;
            if (b != null) {
                iw = b.getWidth();
                ih = b.getHeight();
            }
            double left = p[0] - m.getAnchorU() * iw, top = p[1] - m.getAnchorV() * ih;
            if (x >= left - touchSlop && x <= left + iw + touchSlop && y >= top - touchSlop && y <= top + ih + touchSlop) {
                if (hit == null || m.getZIndex() >= hit.getZIndex()) hit = m;
            }
        }
        if (hit != null) {
            boolean consumed = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(hit);
            if (!consumed) {
                hit.showInfoWindow();
                animateCamera(CameraUpdateFactory.newLatLng(hit.getPosition()));
            }
            return;
        }
        for (Polyline pl : standInPolylines()) {
            if (!pl.isClickable() || !pl.isVisible()) continue;
            List<LatLng> pts = pl.getPoints();
            double tolerance = Math.max(pl.getWidth() / 2.0, touchSlop);
            for (int i = 0; i + 1 < pts.size(); i++) {
                double[] a = v.toScreen(pts.get(i)), b = v.toScreen(pts.get(i + 1));
                if (segmentDistance(x, y, a, b) <= tolerance) {
                    if (onPolylineClickListener != null) onPolylineClickListener.onPolylineClick(pl);
                    return;
                }
            }
        }
        LatLng point = v.fromScreen(x, y);
        for (Circle c : standInCircles()) {
            if (!c.isClickable() || !c.isVisible()) continue;
            if (metresBetween(point, c.getCenter()) <= c.getRadius()) {
                if (onCircleClickListener != null) onCircleClickListener.onCircleClick(c);
                return;
            }
        }
        if (infoWindowMarker != null) hideInfoWindow(infoWindowMarker);
        if (onMapClickListener != null) onMapClickListener.onMapClick(point);
    }

    private static double segmentDistance(double x, double y, double[] a, double[] b) {
        double dx = b[0] - a[0], dy = b[1] - a[1];
        double len2 = dx * dx + dy * dy;
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - a[0]) * dx + (y - a[1]) * dy) / len2));
        double px = a[0] + t * dx - x, py = a[1] + t * dy - y;
        return Math.sqrt(px * px + py * py);
    }

    private static double metresBetween(LatLng a, LatLng b) {
        double p1 = Math.toRadians(a.latitude), p2 = Math.toRadians(b.latitude);
        double dp = p2 - p1, dl = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
