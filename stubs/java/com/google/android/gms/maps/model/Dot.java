// Stand-in for the Google Maps SDK's Dot: a dot element of a polyline stroke pattern.
package com.google.android.gms.maps.model;

public final class Dot extends PatternItem {

    public Dot() {
        super(TYPE_DOT, null);
    }
}
