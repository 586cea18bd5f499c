// Part of the stand-in for the Google Maps SDK (not a Maps SDK type): the link from a marker,
// circle or polyline back to the GoogleMap that made it, so that remove() and the info-window
// calls reach the map's own lists. Only GoogleMap implements it.
package com.google.android.gms.maps.model;

public interface StandInMapHost {

    void removeObject(Object mapObject);

    void showInfoWindow(Marker marker);

    void hideInfoWindow(Marker marker);

    boolean isInfoWindowShown(Marker marker);
}
