/*
 * Checks the GPS helpers against Robolectric's shadow LocationManager: IsEnabled as providers are
 * switched, GetDevicePosition with and without a last known location and with location off, and
 * GetDistance over a known span. All steps share one shadow, so each depends on the state the one
 * before left: the location simulated first becomes the last known location the second request
 * reports.
 */
package com.galneno.controls.statics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

/** L21 GPS: enabled check, device position through a listener, distance. */
@RunWith(RobolectricTestRunner.class)
public class GpsTest {

    /**
     * A GPS-provider location at the given latitude, fixed longitude 23.7, stamped with the
     * current time.
     */
    private static Location fix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(23.7);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void enabledPositionAndDistance() {
        Context context = Application.context;
        ShadowLocationManager shadow = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        assertTrue(Compatibility.HasPermissionInManifest(Manifest.permission.ACCESS_FINE_LOCATION));
        assertTrue(Compatibility.HasPermissionInManifest(Manifest.permission.ACCESS_COARSE_LOCATION));

        shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Both providers off gives false; turning GPS alone back on gives true.
        assertFalse(GPS.IsEnabled());
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(GPS.IsEnabled());

        // no last known location: reported at once without one, then again when the listener gets a fix
        List<Object> reports = new ArrayList<>();
        GPS.GetDevicePosition(context, msg -> reports.add(msg.obj));
        // With nothing known yet, the callback runs once before the request returns, carrying a
        // null obj.
        assertEquals(1, reports.size());
        assertNull(reports.get(0));
        Location fix = fix(37.9);
        shadow.simulateLocation(fix);
        // The simulated location reaches the pending listener, and idling the main looper delivers
        // the second report.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, reports.size());
        assertEquals(37.9, ((Location) reports.get(1)).getLatitude(), 1e-9);

        // a last known location is reported at once
        reports.clear();
        GPS.GetDevicePosition(context, msg -> reports.add(msg.obj));
        // The location simulated above is now the last known one, so it is reported at once.
        assertEquals(37.9, ((Location) reports.get(0)).getLatitude(), 1e-9);

        // no enabled provider: the callback gets no message
        shadow.setLocationEnabled(false);
        List<Message> failed = new ArrayList<>();
        GPS.GetDevicePosition(context, msg -> failed.add(msg));
        // With location off the callback runs once with a null Message rather than a message
        // holding a null obj.
        assertEquals(1, failed.size());
        assertNull(failed.get(0));

        // One degree of latitude along longitude 23 comes to about 111171 m, allowing 5 m either
        // way.
        assertEquals(111171f, GPS.GetDistance(37f, 23f, 38f, 23f), 5f);
    }
}
