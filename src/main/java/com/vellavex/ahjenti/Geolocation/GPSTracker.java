/*
 * Reads a position once, in the constructor. The network provider is tried before GPS, and the
 * first enabled one sets canGetLocation. The first provider with a last known fix supplies
 * latitude and longitude. The getters only return those stored values, and nothing updates them
 * later.
 */
package com.vellavex.ahjenti.Geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known position, read once from the LocationManager when it is made. Without
 * an enabled provider or the location permission, canGetLocation() is false.
 */
public class GPSTracker {

    private boolean canGetLocation = false;
    private double latitude = 0.0;
    private double longitude = 0.0;

    public GPSTracker(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        try {
            // If both providers are enabled but neither has a last fix, canGetLocation is true
            // while both coordinates stay 0.0.
            for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    canGetLocation = true;
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                        return;
                    }
                }
            }
        } catch (SecurityException e) {
            // Also clears a flag already set by an earlier provider.
            canGetLocation = false;
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
