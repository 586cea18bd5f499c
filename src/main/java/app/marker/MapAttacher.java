package app.marker;

import com.google.android.gms.maps.GoogleMap;

/**
 * Default handling of {@link VolcanoMapController.MapListener} events: used by the controller's
 * stand-by listener (no screen owns the map) and by screens for the events they leave to it.
 */
public final class MapAttacher {

    private MapAttacher() {
    }

    /**
     * A listener that installs no handlers of its own gets none: the tap handlers and the info
     * window adapter an earlier owner left on the map are removed, so taps no longer reach a
     * screen that is gone.
     */
    public static void attach(VolcanoMapController.MapListener listener, GoogleMap map, VolcanoMapController controller) {
        if (map != null) removeHandlers(map);
    }

    /**
     * A listener without markers has nothing that depends on the zoom: the scale and the overlays
     * follow the zoom in the controller itself, which calls this after updating them.
     */
    public static void zoomChanged(VolcanoMapController.MapListener listener, float zoom, boolean zoomedOut, boolean hasChanged) {
        // deliberately nothing to redraw here
    }

    /**
     * The handlers the detached listener set on the map are removed while the map still exists;
     * after {@link VolcanoMapController#release()} the map is already cleared and gone.
     */
    public static void detach(VolcanoMapController.MapListener listener, VolcanoMapController controller) {
        GoogleMap map = controller != null ? controller.getMap() : null;
        if (map != null) removeHandlers(map);
    }

    private static void removeHandlers(GoogleMap map) {
        map.setOnMarkerClickListener(null);
        map.setOnInfoWindowClickListener(null);
        map.setOnMapClickListener(null);
        map.setOnPolylineClickListener(null);
        map.setInfoWindowAdapter(null);
    }
}
