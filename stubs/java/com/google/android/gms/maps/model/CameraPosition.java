// Stand-in for the Google Maps SDK's CameraPosition: the camera target, zoom level, tilt and
// bearing (degrees clockwise from north) of a map.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    /**
     * Only a null target is checked here, and any tilt is kept as given, while the Maps SDK throws
     * IllegalArgumentException for a tilt outside 0 to 90 degrees.
     */
    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        if (target == null) throw new NullPointerException("camera target must not be null.");
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = ((bearing % 360f) + 360f) % 360f;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom, 0f, 0f);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CameraPosition)) return false;
        CameraPosition c = (CameraPosition) o;
        return target.equals(c.target) && Float.floatToIntBits(zoom) == Float.floatToIntBits(c.zoom)
                && Float.floatToIntBits(tilt) == Float.floatToIntBits(c.tilt)
                && Float.floatToIntBits(bearing) == Float.floatToIntBits(c.bearing);
    }

    @Override
    public int hashCode() {
        return ((target.hashCode() * 31 + Float.floatToIntBits(zoom)) * 31
                + Float.floatToIntBits(tilt)) * 31 + Float.floatToIntBits(bearing);
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + ", tilt=" + tilt + ", bearing=" + bearing + "}";
    }
}
