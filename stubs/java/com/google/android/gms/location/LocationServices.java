// Stand-in for Google Play services' LocationServices: the entry point to the fused location
// client, which here works over Android's LocationManager.
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;

public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
