/*
 * Keeps one shared LocationListener that feeds device coordinates into LocationHelper2. start
 * creates the instance once, reads the last known fix and stores latitude, longitude and
 * hasGoogleFix. requestUpdates later registers the same instance for live updates. Both prefer the
 * network provider when it is enabled and fall back to GPS only when it is not, each guarded by
 * its matching permission. onLocationChanged stores the new fix and unregisters, so each
 * requestUpdates call yields at most one update. requestUpdates does nothing until start has run.
 */
package app.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.garmetec.garmetec.MyApplication;

public class LocationHelper implements LocationListener {
    private LocationManager locationManager;
    private static LocationHelper instance;

    /**
     * Synchronized on the class, so concurrent first calls create a single instance. Any later
     * call returns at once and never rereads the last known location.
     */
    public synchronized static void start(Context context) {
        if (instance != null) {
            return;
        }

        if (instance == null) {
            instance = new LocationHelper();
        }

        // Without location permission the instance still exists, but no manager is fetched and
        // nothing is stored.
        if (LocationHelper2.hasLocationPermission()) {
            try {
                instance.locationManager = (LocationManager) context
                        .getSystemService(Context.LOCATION_SERVICE);

                // getting network status
                boolean isNetworkEnabled = instance.locationManager
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                // Stays null when the chosen provider is disabled, its permission is missing, or
                // it has no cached fix; in those cases LocationHelper2 is left unchanged.
                Location location = null;
                // GPS is only consulted when the network provider is disabled, not when the
                // network provider is enabled but has no cached fix.
                if (isNetworkEnabled) {
                    if (ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.ACCESS_COARSE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED) {
                        // getting location
                        location = instance.locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                } else {
                    // if GPS Enabled get lat/long using GPS Services
                    boolean isGPSEnabled = instance.locationManager.
                            isProviderEnabled(LocationManager.GPS_PROVIDER);
                    if (isGPSEnabled) {
                        if (ContextCompat.checkSelfPermission(
                                context,
                                Manifest.permission.ACCESS_FINE_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED) {
                            location = instance.locationManager
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        }
                    }
                }

                if (location != null) {
                    LocationHelper2.setLatitude(location.getLatitude());
                    LocationHelper2.setLongitude(location.getLongitude());
                    LocationHelper2.hasGoogleFix = true;
                }
            } catch (NullPointerException e) {
            }
        }
    }

    /**
     * Returns silently when start has not been called or when permission is missing.
     */
    public static void requestUpdates() {
        if (instance == null) {
            return;
        }

        if (!LocationHelper2.hasLocationPermission()) {
            return;
        }

        // getting network status
        boolean isNetworkEnabled = instance.locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (isNetworkEnabled) {
            if (ContextCompat.checkSelfPermission(
                    MyApplication.getInstance(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                // The limits are 120000 ms and 500 m. Because the listener removes itself after
                // the first callback, these limits only matter until that single update arrives.
                instance.locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        2 * 60 * 1000,   //  minimum time interval between location updates, in milliseconds
                        500,    //  minimum distance between location updates, in meters
                        instance);
            }
        } else {
            // if GPS Enabled get lat/long using GPS Services
            boolean isGPSEnabled = instance.locationManager.
                    isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (isGPSEnabled) {
                if (ContextCompat.checkSelfPermission(
                        MyApplication.getInstance(),
                        Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
                    instance.locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            2 * 60 * 1000,   //  minimum time interval between location updates, in milliseconds
                            500,    //  minimum distance between location updates, in meters
                            instance);
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationHelper2.setLatitude(location.getLatitude());
        LocationHelper2.setLongitude(location.getLongitude());
        LocationHelper2.hasGoogleFix = true;

        // Stop / remove regular requests
        if (instance != null) {
            // Unregistering here makes updates one-shot; call requestUpdates again to get a fresh
            // fix.
            instance.locationManager.removeUpdates(instance);
        }
    }

    /**
     * Provider changes are not handled; a provider being enabled or disabled only matters at the
     * next requestUpdates provider check.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
