// Stand-in for the Google Maps SDK's CameraUpdateFactory: camera updates that move to a point,
// to a point and zoom, or fit a LatLngBounds (with padding in pixels) into the map view.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(v -> new CameraPosition(latLng, v.camera.zoom, v.camera.tilt, v.camera.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(v -> new CameraPosition(latLng, Viewport.clampZoom(zoom), v.camera.tilt, v.camera.bearing));
    }

    /**
     * Unlike the SDK, which throws IllegalStateException when the map view has not yet been laid
     * out, this stub then fits the bounds into the screen size instead.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(v -> {
            double x1 = Viewport.mercX(bounds.southwest.longitude);
            double x2 = Viewport.mercX(bounds.northeast.longitude);
            if (x2 < x1) x2 += 1.0;
            double y1 = Viewport.mercY(bounds.northeast.latitude);
            double y2 = Viewport.mercY(bounds.southwest.latitude);
            double availW = Math.max(1, v.width - 2 * padding);
            double availH = Math.max(1, v.height - 2 * padding);
            double base = 256.0 * v.density;
            double dx = (x2 - x1) * base, dy = (y2 - y1) * base;
            double scale = Math.min(dx > 0 ? availW / dx : Double.MAX_VALUE, dy > 0 ? availH / dy : Double.MAX_VALUE);
            float zoom = Viewport.clampZoom((float) (Math.log(scale) / Math.log(2.0)));
            double cx = ((x1 + x2) / 2.0) % 1.0;
            LatLng center = new LatLng(Viewport.latOfY((y1 + y2) / 2.0), cx * 360.0 - 180.0);
            return new CameraPosition(center, zoom, 0f, 0f);
        });
    }
}
