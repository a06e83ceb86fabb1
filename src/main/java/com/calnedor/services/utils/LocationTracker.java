package com.calnedor.services.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Follows the device position through every enabled provider, starting from the newest last
 * known fix, until stopTracking. Latitude and longitude are null while there is no fix.
 */
public class LocationTracker implements LocationListener {
    // Update at most once a minute or every 100 m.
    private static final long MIN_TIME = 60000;
    private static final float MIN_DISTANCE = 100;
    private LocationManager locationManager;
    private Location location;

    public LocationTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locationManager.getProviders(true)) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null && (location == null || last.getTime() > location.getTime())) {
                location = last;
            }
            locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
        }
    }

    public Double getLatitude() {
        return location == null ? null : location.getLatitude();
    }

    public Double getLongitude() {
        return location == null ? null : location.getLongitude();
    }

    public void stopTracking() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }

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
