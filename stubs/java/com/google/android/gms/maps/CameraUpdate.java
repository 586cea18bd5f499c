// Stand-in for the Google Maps SDK's CameraUpdate: a camera change made by CameraUpdateFactory
// and applied with GoogleMap.moveCamera / animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Change {
        CameraPosition apply(Viewport current);
    }

    private final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }

    CameraPosition apply(Viewport current) {
        return change.apply(current);
    }
}
