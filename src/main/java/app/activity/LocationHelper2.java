/*
 * Holds process-wide location state in static fields that other screens read directly: the last
 * coordinates, whether a Play Services fix arrived, and how many permission prompts were made.
 * initLocation has to run first; it creates the single instance and client, seeds coordinates from
 * stored preferences and asks once for the last known location. startLocationUpdates then
 * registers a callback that stores the first update it gets and unregisters itself. When no Play
 * Services location has ever been stored, both paths also start LocationHelper.
 */
package app.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.garmetec.garmetec.MyApplication;

/**
 * Location utility class for Google's Play Services location API
 */
public final class LocationHelper2 {
    /**
     * Created only by initLocation; startLocationUpdates returns early while it is null.
     */
    private static LocationHelper2 instance;
    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;
    /**
     * Placeholder coordinates that initLocation overwrites from stored preferences when it creates
     * the instance.
     */
    private static double defaultLat = 37.75;
    private static double defaultLon = 14.99;
    /**
     * Set true by either callback on a location and reset by hasLocationPermission when no
     * permission is granted.
     */
    public static boolean hasGoogleFix = false;
    public static int locationPermissionAttempts = 0;

    /**
     * With a fix, the in-memory coordinate is returned; without one, the stored lastLat preference
     * is returned.
     */
    public static double getLatitude() {
        return hasGoogleFix ? defaultLat : MyApplication.getDoublePref( "lastLat" );
    }


    public static double getLongitude() {
        return hasGoogleFix ? defaultLon : MyApplication.getDoublePref( "lastLon" );
    }

    /**
     * Either coarse or fine permission is enough; having neither also clears hasGoogleFix as a
     * side effect.
     */
    public static boolean hasLocationPermission() {
        // either coarse or fine location permission is enough
        if (ContextCompat.checkSelfPermission(
                MyApplication.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (ContextCompat.checkSelfPermission(
                MyApplication.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        hasGoogleFix = false;
        return false;
    }

    public static void initLocation( Context context ) {
        // Repeat calls do nothing once a client exists; a missing client, for example after an
        // earlier call without permission, lets a later call try again.
        if ( instance == null || instance.locationClient == null ) {
            if ( instance == null ) {
                instance = new LocationHelper2();
                defaultLat = MyApplication.getDoublePref( "lastLat" );
                defaultLon = MyApplication.getDoublePref( "lastLon" );
            }

            if ( hasLocationPermission() ) {
                try {
                    instance.locationClient = LocationServices.getFusedLocationProviderClient( context );
                    // The last location arrives asynchronously; a null location leaves the
                    // coordinates and the fix flag unchanged.
                    instance.locationClient.getLastLocation().addOnSuccessListener( new OnSuccessListener<Location>() {
                        @Override public void onSuccess( Location location ) {
                            if ( location != null ) {
                                defaultLat = location.getLatitude();
                                defaultLon = location.getLongitude();
                                MyApplication.putDoublePref( "lastLat", defaultLat );
                                MyApplication.putDoublePref( "lastLon", defaultLon );

                                hasGoogleFix = true;
                                MyApplication.putBooleanPref( "locationFromGoogle", true );
                            }
                        }
                    } );
                } catch ( NullPointerException e ) {
                    e.printStackTrace();
                }
                // This check runs right after the asynchronous request, so it sees the flag as
                // stored before this call, and the fallback helper starts if no Play Services
                // location was ever recorded.
                if ( !MyApplication.getBoolPrefWithDefault( "locationFromGoogle", false ) ) {
                    LocationHelper.start( context );
                }
            }
        }
    }

    public static boolean isLocationEnabled( Context context ) {
        LocationManager lm = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
        boolean gps_enabled = false;
        boolean network_enabled = false;

        // A provider that throws is counted as disabled; either provider being on is enough.
        try {
            gps_enabled = lm.isProviderEnabled( LocationManager.GPS_PROVIDER );
        } catch ( Exception ex ) {
        }

        try {
            network_enabled = lm.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
        } catch ( Exception ex ) {
        }

        return gps_enabled || network_enabled;
    }

    public static void setLatitude( double lat ) {
        defaultLat = lat;
    }


    public static void setLongitude( double lon ) {
        defaultLon = lon;
    }


    public static boolean shouldPromptForLocation() {
        if ( LocationHelper2.hasLocationPermission() ) {
            return false;
        }

        // we check if we last asked every 180 + (n*10) minutes
        // where n is the number of times we have asked
        long lastRequestedMillis = MyApplication.getLongPref( "lastLocationPermission" );
        long requestInterval = 60 * 60 * 3 * 1000; // 3 hrs
        long millisSinceLastRequest = System.currentTimeMillis() - lastRequestedMillis;

        // The wait grows by 10 minutes per attempt: with 0 attempts, more than 190 minutes must
        // pass, with 2 attempts 210 minutes; a true result also raises the count.
        if ( millisSinceLastRequest > ( requestInterval + ( locationPermissionAttempts + 1 ) * 10L * 60 * 1000 ) ) {
            locationPermissionAttempts++;
            return true;
        }

        return false;
    }


    public static void startLocationUpdates() {
        if (instance == null) {
            return;
        }
        if (!hasLocationPermission()) {
            return;
        }

        try {
            // priority 105: only passively receive locations requested by others
            instance.locationRequest = new LocationRequest().setPriority(105);

            // Asks every 5 minutes once a fix exists, otherwise every 30 seconds.
            long updateFrequency = hasGoogleFix ? 1000 * 60 * 5 : 1000 * 30;
            instance.locationRequest.setInterval( updateFrequency );
            // Removing the earlier callback first keeps only one registration active when this is
            // called repeatedly.
            if (instance.locationClient != null && instance.locationCallback != null) {
                instance.locationClient.removeLocationUpdates(instance.locationCallback);
            }
            instance.locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null) {
                        return;
                    }

                    Location location = locationResult.getLastLocation();
                    defaultLat = location.getLatitude();
                    defaultLon = location.getLongitude();
                    hasGoogleFix = true;
                    MyApplication.putBooleanPref("locationFromGoogle", true);
                    MyApplication.putDoublePref("lastLat", defaultLat);
                    MyApplication.putDoublePref("lastLon", defaultLon);

                    // The callback unregisters itself after storing one location, so each call of
                    // startLocationUpdates yields at most one update.
                    if (instance != null && instance.locationClient != null) {
                        instance.locationClient.removeLocationUpdates(this);
                    }
                }
            };

            if (instance.locationClient != null) {
                instance.locationClient.requestLocationUpdates(instance.locationRequest, instance.locationCallback, Looper.getMainLooper());
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        // Reads the stored flag again after registering, so the fallback helper is also asked for
        // updates while no Play Services location has been stored.
        if (!MyApplication.getBoolPrefWithDefault("locationFromGoogle", false)) {
            LocationHelper.requestUpdates();
        }
    }


    /**
     * Does nothing unless a callback is registered, and clears it afterwards so a second call does
     * nothing.
     */
    public static void stopLocationUpdates() {
        if (instance != null &&
                instance.locationClient != null &&
                instance.locationCallback != null) {
            instance.locationClient.removeLocationUpdates(instance.locationCallback);
            instance.locationCallback = null;
        }
    }
}
