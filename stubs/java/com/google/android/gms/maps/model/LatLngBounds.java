// Stand-in for the Google Maps SDK's LatLngBounds: a latitude/longitude rectangle given by its
// south-west and north-east corners; it may cross the 180th meridian (southwest.longitude >
// northeast.longitude). Builder collects points and returns the smallest box holding them all.
package com.google.android.gms.maps.model;

/**
 * Unlike the Maps SDK's LatLngBounds, it is not Parcelable.
 */
public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (southwest == null || northeast == null) throw new NullPointerException("null corner");
        if (northeast.latitude < southwest.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean contains(LatLng point) {
        return point.latitude >= southwest.latitude && point.latitude <= northeast.latitude
                && containsLongitude(point.longitude);
    }

    private boolean containsLongitude(double lng) {
        double w = southwest.longitude, e = northeast.longitude;
        return w <= e ? (lng >= w && lng <= e) : (lng >= w || lng <= e);
    }

    /** The smallest bounds holding this box and the point (growing east or west, whichever is less). */
    public LatLngBounds including(LatLng point) {
        double south = Math.min(southwest.latitude, point.latitude);
        double north = Math.max(northeast.latitude, point.latitude);
        double w = southwest.longitude, e = northeast.longitude;
        double lng = point.longitude;
        if (!containsLongitude(lng)) {
            if (westDistance(w, lng) < eastDistance(e, lng)) w = lng; else e = lng;
        }
        return new LatLngBounds(new LatLng(south, w), new LatLng(north, e));
    }

    public LatLng getCenter() {
        double lat = (southwest.latitude + northeast.latitude) / 2.0;
        double w = southwest.longitude, e = northeast.longitude;
        double lng = w <= e ? (w + e) / 2.0 : (w + e + 360.0) / 2.0;
        return new LatLng(lat, lng);
    }

    /** Degrees to move the west edge westwards to reach lng. */
    static double westDistance(double west, double lng) {
        return ((west - lng) % 360.0 + 360.0) % 360.0;
    }

    /** Degrees to move the east edge eastwards to reach lng. */
    static double eastDistance(double east, double lng) {
        return ((lng - east) % 360.0 + 360.0) % 360.0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LatLngBounds)) return false;
        LatLngBounds b = (LatLngBounds) o;
        return southwest.equals(b.southwest) && northeast.equals(b.northeast);
    }

    @Override
    public int hashCode() {
        return 31 * southwest.hashCode() + northeast.hashCode();
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }

    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN;
        private double east = Double.NaN;

        public Builder() {
        }

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            double lng = point.longitude;
            if (Double.isNaN(west)) {
                west = lng;
                east = lng;
            } else {
                boolean inside = west <= east ? (lng >= west && lng <= east) : (lng >= west || lng <= east);
                if (!inside) {
                    if (westDistance(west, lng) < eastDistance(east, lng)) west = lng; else east = lng;
                }
            }
            return this;
        }

        public LatLngBounds build() {
            if (Double.isNaN(west)) throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
