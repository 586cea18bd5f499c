// Stand-in for the Google Maps SDK's Projection: converts between screen pixels of the map view
// and latitude/longitude for the camera as it was when the projection was taken (Web Mercator,
// 256 dp tiles), and gives the visible region.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final Viewport viewport;

    Projection(Viewport viewport) {
        this.viewport = viewport;
    }

    public Point toScreenLocation(LatLng location) {
        double[] p = viewport.toScreen(location);
        return new Point((int) Math.round(p[0]), (int) Math.round(p[1]));
    }

    public LatLng fromScreenLocation(Point point) {
        return viewport.fromScreen(point.x, point.y);
    }

    public VisibleRegion getVisibleRegion() {
        int w = viewport.width, h = viewport.height;
        LatLng farLeft = viewport.fromScreen(0, 0);
        LatLng farRight = viewport.fromScreen(w, 0);
        LatLng nearLeft = viewport.fromScreen(0, h);
        LatLng nearRight = viewport.fromScreen(w, h);
        double west, east;
        if (w >= viewport.worldSize(viewport.camera.zoom)) {
            west = -180.0;
            east = 179.99999999;
        } else {
            west = farLeft.longitude;
            east = farRight.longitude;
        }
        LatLngBounds bounds = new LatLngBounds(new LatLng(nearLeft.latitude, west), new LatLng(farLeft.latitude, east));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
