// Stand-in for the Google Maps SDK's BitmapDescriptor: an icon reference for a marker. It keeps
// what the icon was made from (a bitmap, a drawable resource id or a default-marker hue), since
// the stand-in map draws nothing.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;
    private final int resourceId;
    private final float hue;

    BitmapDescriptor(Bitmap bitmap, int resourceId, float hue) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
        this.hue = hue;
    }

    /** The bitmap given to fromBitmap, else null. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The resource id given to fromResource, else 0. */
    public int getResourceId() {
        return resourceId;
    }

    /** The hue of a default marker, else NaN. */
    public float getHue() {
        return hue;
    }
}
