// Stand-in for the Google Maps SDK's Dash: a dash element (length in pixels) of a polyline
// stroke pattern.
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {

    public final float length;

    public Dash(float length) {
        super(TYPE_DASH, Math.max(length, 0f));
        this.length = Math.max(length, 0f);
    }
}
