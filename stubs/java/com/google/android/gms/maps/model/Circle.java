// Stand-in for the Google Maps SDK's Circle: a circle on a GoogleMap. It keeps its settings and
// tag so the code can read them back; remove() takes it off its map. Nothing is drawn.
package com.google.android.gms.maps.model;

/**
 * Holds its settings in fields, starting from the options passed in. Unlike the Maps SDK's Circle,
 * it has a public constructor that takes a host and an id, rather than being handed out only by
 * addCircle, and it has no stroke pattern.
 */
public final class Circle {

    private final StandInMapHost host;
    private final String id;
    private LatLng center;
    private double radius;
    private float strokeWidth;
    private int strokeColor;
    private int fillColor;
    private float zIndex;
    private boolean visible;
    private boolean clickable;
    private Object tag;

    /** Made by GoogleMap.addCircle. */
    public Circle(StandInMapHost host, String id, CircleOptions options) {
        this.host = host;
        this.id = id;
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.strokeWidth = options.getStrokeWidth();
        this.strokeColor = options.getStrokeColor();
        this.fillColor = options.getFillColor();
        this.zIndex = options.getZIndex();
        this.visible = options.isVisible();
        this.clickable = options.isClickable();
    }

    public String getId() {
        return id;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        if (center == null) throw new NullPointerException("center must not be null.");
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        this.fillColor = color;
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

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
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
