// Stand-in for the Google Maps add-on's com.google.android.maps.MyLocationOverlay: while enabled,
// its last fix is the device's last known location; it draws nothing.
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class MyLocationOverlay extends Overlay {
    private final LocationManager locationManager;
    private boolean enabled;

    public MyLocationOverlay(Context context, MapView mapView) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Always returns true and registers for no updates, unlike the add-on, which returns false
     * when no provider could be enabled.
     */
    public boolean enableMyLocation() {
        enabled = true;
        return true;
    }

    public void disableMyLocation() {
        enabled = false;
    }

    public Location getLastFix() {
        if (!enabled) return null;
        Location fix = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return fix != null ? fix : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }
}
