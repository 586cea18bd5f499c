// Stand-in for the Google Maps SDK's Polyline: a line on a GoogleMap. It keeps its points,
// settings and tag so the code can read them back; remove() takes it off its map. Nothing is
// drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a polyline's points and settings in fields: the constructor copies them from its
 * PolylineOptions, setters overwrite them and getters read them back. Unlike the SDK's Polyline,
 * nothing is drawn, and only remove reaches the map, through host.
 */
public final class Polyline {

    private final StandInMapHost host;
    private final String id;
    private List<LatLng> points;
    private float width;
    private int color;
    private float zIndex;
    private boolean visible;
    private boolean geodesic;
    private boolean clickable;
    private List<PatternItem> pattern;
    private Object tag;

    /** Made by GoogleMap.addPolyline. */
    public Polyline(StandInMapHost host, String id, PolylineOptions options) {
        this.host = host;
        this.id = id;
        this.points = new ArrayList<>(options.getPoints());
        this.width = options.getWidth();
        this.color = options.getColor();
        this.zIndex = options.getZIndex();
        this.visible = options.isVisible();
        this.geodesic = options.isGeodesic();
        this.clickable = options.isClickable();
        this.pattern = options.getPattern();
    }

    public String getId() {
        return id;
    }

    /** A copy of the points. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Unlike the SDK's Polyline, this stub has no setGeodesic, so the flag keeps the value
     * PolylineOptions gave it.
     */
    public boolean isGeodesic() {
        return geodesic;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public List<PatternItem> getPattern() {
        return pattern;
    }

    public void setPattern(List<PatternItem> pattern) {
        this.pattern = pattern;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        host.removeObject(this);
    }
}
