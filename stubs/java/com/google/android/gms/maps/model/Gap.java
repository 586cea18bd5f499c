// Stand-in for the Google Maps SDK's Gap: a gap element (length in pixels) of a polyline stroke
// pattern.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {

    public final float length;

    public Gap(float length) {
        super(TYPE_GAP, Math.max(length, 0f));
        this.length = Math.max(length, 0f);
    }
}
