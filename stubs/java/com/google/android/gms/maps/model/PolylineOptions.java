// Stand-in for the Google Maps SDK's PolylineOptions: the points and settings of a polyline to
// add with GoogleMap.addPolyline (width, colour, z-index, clickability, visibility, geodesic,
// stroke pattern).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the points and drawing settings of one polyline, set through chained calls that each
 * return this object and read back through getters; points are kept in the order added, and a null
 * point throws at once, also when it comes inside an array or Iterable.
 */
public final class PolylineOptions {

    private final List<LatLng> points = new ArrayList<>();
    private float width = 10.0f;
    private int color = 0xff000000;
    private float zIndex;
    private boolean visible = true;
    private boolean geodesic;
    private boolean clickable;
    private List<PatternItem> pattern;

    public PolylineOptions() {
    }

    public PolylineOptions add(LatLng point) {
        if (point == null) throw new NullPointerException("point must not be null.");
        points.add(point);
        return this;
    }

    public PolylineOptions add(LatLng... points) {
        for (LatLng p : points) add(p);
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng p : points) add(p);
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public PolylineOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        this.geodesic = geodesic;
        return this;
    }

    public PolylineOptions clickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }

    public PolylineOptions pattern(List<PatternItem> pattern) {
        this.pattern = pattern;
        return this;
    }

    public List<LatLng> getPoints() {
        return Collections.unmodifiableList(points);
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isGeodesic() {
        return geodesic;
    }

    public boolean isClickable() {
        return clickable;
    }

    public List<PatternItem> getPattern() {
        return pattern;
    }
}
