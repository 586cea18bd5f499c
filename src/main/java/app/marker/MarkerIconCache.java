/*
 * Builds Google Maps marker options for a volcano, choosing opacity, z-order and icon size from
 * its integer status and the given zoom. Icons come from loadIcon, which shares one LRU cache
 * keyed by status and scale, so repeated calls for the same pair reuse one BitmapDescriptor.
 */
package app.marker;

import app.data.Volcano;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.garmetec.garmetec.AppUtils;

public abstract class MarkerIconCache {

    private static final LruCache<String, BitmapDescriptor> iconCache = new LruCache<>(64);


    private static BitmapDescriptor loadIcon(Context context, int status, float scale) {
        final String key = iconKey(status, scale);
        BitmapDescriptor descriptor = iconCache.get(key);
        if (descriptor != null) return descriptor;

        Bitmap bitmap;
        bitmap = AppUtils.createIconBitmap(context, status, scale, true);
        // A null bitmap falls back to the default pin tinted by markerHue, and that fallback is
        // cached under the same key, so later calls for this status and scale do not try to render
        // a bitmap again.
        if (bitmap != null) {
            descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
        } else {
            descriptor = BitmapDescriptorFactory.defaultMarker(markerHue(status));
        }

        iconCache.put(key, descriptor);
        return descriptor;
    }

    /**
     * Status 0 is blue, 2 yellow, 3 orange, 4 and 5 red; 1 and every other value fall to green.
     */
    private static float markerHue(int status) {
        switch (status) {
            case 0: return BitmapDescriptorFactory.HUE_BLUE;
            case 2: return BitmapDescriptorFactory.HUE_YELLOW;
            case 3: return BitmapDescriptorFactory.HUE_ORANGE;
            case 4:
            case 5: return BitmapDescriptorFactory.HUE_RED;
            default: return BitmapDescriptorFactory.HUE_GREEN;
        }
    }

    // -------------------- Markieroptionen ---------------------------------------------------------
    public static MarkerOptions buildMarkerOptions(
            Context context,
            Volcano v,
            float zoom,
            boolean showInfo) {
        if (context == null || v == null)
            return null;

        int status = v.status;
        String title = v.name;
        double latitude = v.latitude;
        double longitude = v.longitude;
        float opacity;
        switch (status) {
            case 2:
            case 3:
            case 4:
                opacity = 0.9f;
                break;

            case 0:
                opacity = 0.6f;
                break;

            case 5:
                opacity = 1.0f;
                break;

            default:
                opacity = 0.8f;
                break;
        }

        // Icon
        int priority = status;
        float realZoom = zoom;
        // Higher statuses get larger icons: status 3 at zoom 5 gives 5 × (1 + 2 × 0.08) = 5.8,
        // while statuses below 2 keep the zoom as given.
        if (status >= 2) {
            realZoom = zoom * (1.0f + (status - 1) * 0.08f);
        }

        // The status itself is the z-index so higher statuses draw on top; the 10000 bonus puts
        // showInfo markers above all others.
        if (showInfo) priority += 10000;

        BitmapDescriptor icon = loadIcon(context, status, realZoom);

        return new MarkerOptions()
                .title(title)
                .position(new LatLng(latitude, longitude))
                .icon(icon)
                .alpha(opacity * 0.85f)
                .zIndex(priority);
    }

    /**
     * Scale is rounded to tenths so close floats share an entry: status 3 at 5.8 and at 5.84 both
     * give "3_58".
     */
    private static String iconKey(int status, float zoom) {
        return status + "_" + Math.round(zoom * 10f);
    }
}
