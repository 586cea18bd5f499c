// Stand-in for the Google Maps SDK's MapView: a FrameLayout (usable from XML layouts) that owns
// one GoogleMap. getMapAsync hands the map to the callback on the main looper. The lifecycle
// calls keep the state the real view keeps (onSaveInstanceState/onCreate carry the camera and
// map type); nothing is rendered. Touches are read: a tap becomes a marker, info-window,
// polyline, circle or map click, a drag pans the camera (when scroll gestures are on).
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapView extends FrameLayout {

    private static final String STATE_KEY = "com.google.android.gms.maps.MapView.standInState";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GoogleMap map;
    private boolean destroyed;

    private float downX, downY, lastX, lastY;
    private boolean panning;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private GoogleMap map() {
        if (map == null) map = new GoogleMap(this);
        return map;
    }

    /** Hands the view's GoogleMap to the callback, posted to the main looper. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // The SDK requires this call on the main thread; this stub makes no thread check.
        if (callback == null) throw new NullPointerException("callback must not be null.");
        mainHandler.post(() -> {
            if (!destroyed) callback.onMapReady(map());
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        destroyed = false;
        Bundle state = savedInstanceState != null ? savedInstanceState.getBundle(STATE_KEY) : null;
        if (state != null) {
            GoogleMap m = map();
            m.setCamera(new CameraPosition(new LatLng(state.getDouble("lat"), state.getDouble("lng")),
                    state.getFloat("zoom"), state.getFloat("tilt"), state.getFloat("bearing")));
            m.setMapType(state.getInt("mapType", GoogleMap.MAP_TYPE_NORMAL));
        }
    }

    /**
     * onStart, onResume, onPause, onStop and onLowMemory are empty here, while the SDK's MapView
     * needs them forwarded to run its map.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        destroyed = true;
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
        if (outState == null || map == null) return;
        CameraPosition c = map.getCameraPosition();
        Bundle state = new Bundle();
        state.putDouble("lat", c.target.latitude);
        state.putDouble("lng", c.target.longitude);
        state.putFloat("zoom", c.zoom);
        state.putFloat("tilt", c.tilt);
        state.putFloat("bearing", c.bearing);
        state.putInt("mapType", map.getMapType());
        outState.putBundle(STATE_KEY, state);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (map == null || destroyed) return super.onTouchEvent(e);
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = e.getX();
                downY = lastY = e.getY();
                panning = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!panning && (Math.abs(e.getX() - downX) > slop || Math.abs(e.getY() - downY) > slop)
                        && map.getUiSettings().isScrollGesturesEnabled()) {
                    panning = true;
                    map.panStarted();
                }
                if (panning) {
                    map.panBy(e.getX() - lastX, e.getY() - lastY);
                    lastX = e.getX();
                    lastY = e.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (panning) {
                    panning = false;
                    map.panEnded();
                } else {
                    map.tap(e.getX(), e.getY());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (panning) {
                    panning = false;
                    map.panEnded();
                }
                return true;
            // Second pointers fall through here, so the pinch-zoom, rotate and tilt gestures of
            // the SDK's map do nothing in this stub.
            default:
                return true;
        }
    }
}
