// Stand-in for Google Play services' FusedLocationProviderClient, doing the work over Android's
// LocationManager: getLastLocation picks the newest last-known fix of all providers; location
// updates are requested from the provider that fits the request's priority (high accuracy: GPS,
// balanced / low power: network, no power: passive; falling back to any existing provider) and
// passed on as LocationResults. Results come as play-services-tasks Tasks; a missing location
// permission fails the Task with the SecurityException.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {

    /** Callbacks with updates running, shared by all clients as in the real service. */
    private static final Map<LocationCallback, LocationListener> ACTIVE = new HashMap<>();

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private LocationManager manager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    public Task<Location> getLastLocation() {
        LocationManager lm = manager();
        if (lm == null) return Tasks.forResult(null);
        try {
            Location best = null;
            for (String provider : lm.getAllProviders()) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos()
                        || (l.getElapsedRealtimeNanos() == best.getElapsedRealtimeNanos() && l.getTime() > best.getTime()))) {
                    best = l;
                }
            }
            return Tasks.forResult(best);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    @SuppressLint("MissingPermission")
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationManager lm = manager();
        if (lm == null) return Tasks.forException(new IllegalStateException("no location service"));
        String provider = providerFor(lm, request.getPriority());
        if (provider == null) return Tasks.forException(new IllegalStateException("no location provider"));
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }

            // Provider status and enable or disable events are dropped here, so the callback never
            // hears of availability changes, unlike Play services, which reports them through
            // LocationCallback.onLocationAvailability.
            @Override
            public void onStatusChanged(String p, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String p) {
            }

            @Override
            public void onProviderDisabled(String p) {
            }
        };
        try {
            // Only the request's interval and priority are used, with a minimum distance of 0;
            // Play services also applies the request's other settings, such as the fastest
            // interval and the minimum update distance.
            lm.requestLocationUpdates(provider, request.getInterval(), 0f, listener,
                    looper != null ? looper : Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            return Tasks.forException(e);
        }
        synchronized (ACTIVE) {
            ACTIVE.put(callback, listener);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (ACTIVE) {
            listener = ACTIVE.remove(callback);
        }
        LocationManager lm = manager();
        if (listener != null && lm != null) lm.removeUpdates(listener);
        return Tasks.forResult(null);
    }

    private static String providerFor(LocationManager lm, int priority) {
        List<String> all = lm.getAllProviders();
        String wanted;
        switch (priority) {
            case LocationRequest.PRIORITY_HIGH_ACCURACY:
                wanted = LocationManager.GPS_PROVIDER;
                break;
            case LocationRequest.PRIORITY_NO_POWER:
                wanted = LocationManager.PASSIVE_PROVIDER;
                break;
            default:
                wanted = LocationManager.NETWORK_PROVIDER;
                break;
        }
        if (all.contains(wanted)) return wanted;
        for (String p : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            if (all.contains(p)) return p;
        }
        return all.isEmpty() ? null : all.get(0);
    }
}
