// Part of the stand-in for the Google Maps SDK (not a Maps SDK type): the Web-Mercator arithmetic
// behind Projection and CameraUpdate, for one camera position and view size. Bearing and tilt are
// not applied (the stand-in camera never rotates or tilts).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

final class Viewport {

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    private static final double MAX_LAT = 85.05112877980659;

    final CameraPosition camera;
    final int width;
    final int height;
    final float density;

    Viewport(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        this.density = density > 0 ? density : 1f;
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /** x of a longitude as a fraction 0..1 of the world width. */
    static double mercX(double lng) {
        return (lng + 180.0) / 360.0;
    }

    /** y of a latitude as a fraction 0..1 of the world height (0 = north edge). */
    static double mercY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double latOfY(double y) {
        return 90.0 - 360.0 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)) / Math.PI;
    }

    /** World size in pixels at zoom z. */
    double worldSize(float z) {
        return 256.0 * density * Math.pow(2.0, z);
    }

    double[] toScreen(LatLng p) {
        double scale = worldSize(camera.zoom);
        double dx = (mercX(p.longitude) - mercX(camera.target.longitude)) * scale;
        dx -= Math.rint(dx / scale) * scale;
        double dy = (mercY(p.latitude) - mercY(camera.target.latitude)) * scale;
        return new double[]{width / 2.0 + dx, height / 2.0 + dy};
    }

    LatLng fromScreen(double sx, double sy) {
        double scale = worldSize(camera.zoom);
        double wx = mercX(camera.target.longitude) + (sx - width / 2.0) / scale;
        double wy = mercY(camera.target.latitude) + (sy - height / 2.0) / scale;
        wy = Math.max(0.0, Math.min(1.0, wy));
        return new LatLng(latOfY(wy), wx * 360.0 - 180.0);
    }

    /** Pixel distance on screen per metre at the camera target's latitude. */
    double pixelsPerMetre() {
        double metresPerWorld = 40075016.686 * Math.cos(Math.toRadians(camera.target.latitude));
        return worldSize(camera.zoom) / Math.max(1.0, metresPerWorld);
    }
}
