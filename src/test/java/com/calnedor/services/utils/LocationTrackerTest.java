package com.calnedor.services.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationTrackerTest {

    private static Location fix(String provider, double lat, double lon, long time) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(time);
        return location;
    }

    @Test
    public void startsFromTheNewestKnownFixFollowsUpdatesUntilStopped() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowLocationManager manager = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertNull(new LocationTracker(context).getLatitude());

        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 48.1, 11.5, 1000));
        manager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 48.8, 2.3, 2000));
        LocationTracker tracker = new LocationTracker(context);
        assertEquals(48.8, tracker.getLatitude(), 0);
        assertEquals(2.3, tracker.getLongitude(), 0);

        manager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 41.9, 12.5, 3000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(41.9, tracker.getLatitude(), 0);
        tracker.stopTracking();
        manager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 40.4, -3.7, 4000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12.5, tracker.getLongitude(), 0);
    }
}
