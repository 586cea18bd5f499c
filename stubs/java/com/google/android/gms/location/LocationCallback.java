// Stand-in for Google Play services' LocationCallback: receives the results of
// FusedLocationProviderClient.requestLocationUpdates.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public LocationCallback() {
    }

    public void onLocationResult(LocationResult result) {
    }
}
