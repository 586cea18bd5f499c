// Stand-in for the Google Maps SDK's PatternItem: one element (dot, dash or gap) of a polyline's
// stroke pattern.
package com.google.android.gms.maps.model;

public class PatternItem {

    static final int TYPE_DASH = 0;
    static final int TYPE_DOT = 1;
    static final int TYPE_GAP = 2;

    private final int type;
    private final Float length;

    PatternItem(int type, Float length) {
        this.type = type;
        this.length = length;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PatternItem)) return false;
        PatternItem p = (PatternItem) o;
        return type == p.type && (length == null ? p.length == null : length.equals(p.length));
    }

    @Override
    public int hashCode() {
        return type * 31 + (length == null ? 0 : length.hashCode());
    }

    @Override
    public String toString() {
        return "[PatternItem: type=" + type + " length=" + length + "]";
    }
}
