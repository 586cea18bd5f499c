// Stand-in for the Google Maps SDK's Marker: a marker on a GoogleMap. It keeps its position,
// texts, icon, alpha, anchors, z-index, visibility and tag so the code can read them back;
// remove() takes it off its map, and the info-window calls go through the map (one window open
// at a time). Nothing is drawn.
package com.google.android.gms.maps.model;

/**
 * Keeps a marker's settings in plain fields: the constructor copies them once from its
 * MarkerOptions, setters overwrite them and getters read them back. Unlike the SDK's Marker,
 * nothing is drawn or redrawn when a value changes. Only remove, setVisible(false) and the
 * info-window calls reach the map, through host.
 */
public final class Marker {

    private final StandInMapHost host;
    private final String id;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private float alpha;
    private float anchorU;
    private float anchorV;
    private float infoWindowAnchorU;
    private float infoWindowAnchorV;
    private float zIndex;
    private float rotation;
    private boolean flat;
    private boolean draggable;
    private boolean visible;
    private Object tag;

    /** Made by GoogleMap.addMarker. */
    public Marker(StandInMapHost host, String id, MarkerOptions options) {
        this.host = host;
        this.id = id;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
        this.alpha = options.getAlpha();
        this.anchorU = options.getAnchorU();
        this.anchorV = options.getAnchorV();
        this.infoWindowAnchorU = options.getInfoWindowAnchorU();
        this.infoWindowAnchorV = options.getInfoWindowAnchorV();
        this.zIndex = options.getZIndex();
        this.rotation = options.getRotation();
        this.flat = options.isFlat();
        this.draggable = options.isDraggable();
        this.visible = options.isVisible();
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        if (latLng == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        this.position = latLng;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setAnchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public void setInfoWindowAnchor(float u, float v) {
        this.infoWindowAnchorU = u;
        this.infoWindowAnchorV = v;
    }

    public float getInfoWindowAnchorU() {
        return infoWindowAnchorU;
    }

    public float getInfoWindowAnchorV() {
        return infoWindowAnchorV;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public boolean isFlat() {
        return flat;
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) host.hideInfoWindow(this);
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        host.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return host.isInfoWindowShown(this);
    }

    public void remove() {
        host.removeObject(this);
    }

    @Override
    public String toString() {
        return "Marker{" + id + " " + position + " " + title + "}";
    }
}
