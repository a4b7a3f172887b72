/*
 * Reports whether a location provider is on, delivers a device position to a Handler.Callback, and
 * computes the distance between two coordinates. GetDevicePosition first tries a last known
 * location; otherwise it registers LocationListener objects whose onLocationChanged removes the
 * listeners and calls the callback again. As a result the callback can fire once right away and
 * once more later. The same Message is reused for both calls, its obj holding the Location or left
 * null. Errors are printed through ErrorHandler and become false, a null message or a distance of
 * 0.
 */
package com.galneno.controls.statics;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.List;

public class GPS {

    public static boolean IsEnabled() {
        return IsEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean IsEnabled(String provider) {
        try {
            // Uses the application context, not a caller-supplied one; a missing provider or a
            // service error gives false.
            LocationManager locationManager = (LocationManager) Application.context.getSystemService(android.content.Context.LOCATION_SERVICE);
            return locationManager.isProviderEnabled(provider);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return false;
        }
    }

    public static void GetDevicePosition(Context context, final Handler.Callback my_callback) {
        // Defaults are 1000 ms and 10 m between updates, using only the best provider.
        GetDevicePosition(context, my_callback, 1000, 10);
    }

    public static void GetDevicePosition(Context context, final Handler.Callback my_callback, long minTime, float minDistance) {
        GetDevicePosition(context, my_callback, minTime, minDistance, false);
    }

    public static void GetDevicePosition(Context context, final Handler.Callback my_callback, long minTime, float minDistance, final boolean iterate_all) {
        // Created before the try so the listeners can fill it in and pass it on after this method
        // has returned.
        Message msg = new Message();
        try {
            final LocationManager locationManager = (LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();

            Location location;
            if (iterate_all) {
                List<String> listProviders = locationManager.getAllProviders();
                // Sized to the provider list so index i matches provider i. Slots stay null for
                // providers skipped by the break, and the remover ignores those.
                final LocationListener[] locationListeners = new LocationListener[listProviders.size()];

                // Shared by every listener, so the first fix from any provider unregisters all
                // listeners registered so far.
                final Runnable runRemoveListeners = new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < locationListeners.length; i++) {
                            if (locationListeners[i] != null) {
                                try {
                                    locationManager.removeUpdates(locationListeners[i]);
                                } catch (SecurityException e) {
                                    ErrorHandler.PrintError(e);
                                }
                            }
                        }
                    }
                };

                for (int i = 0; i < listProviders.size(); i++) {
                    String provider = listProviders.get(i);

                    location = locationManager.getLastKnownLocation(provider);

                    // Stops at the first provider with a cached fix; providers after it get no
                    // listener.
                    if (location != null) {
                        msg.obj = location;
                        break;
                    }

                    locationListeners[i] = new LocationListener() {
                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {

                        }

                        @Override
                        public void onProviderEnabled(String provider) {

                        }

                        @Override
                        public void onProviderDisabled(String provider) {

                        }

                        @Override
                        public void onLocationChanged(Location location) {
                            // Listeners are removed before the callback runs, so later updates do
                            // not reach it.
                            runRemoveListeners.run();

                            msg.obj = location;
                            if (my_callback != null) {
                                my_callback.handleMessage(msg);
                            }
                        }
                    };

                    locationManager.requestLocationUpdates(provider, minTime, minDistance, locationListeners[i]);
                }
            } else {
                // The Criteria sets no requirements, and true limits the choice to enabled
                // providers.
                String provider = locationManager.getBestProvider(criteria, true);

                location = locationManager.getLastKnownLocation(provider);

                if (location == null) {
                    // Request single location update
                    locationManager.requestLocationUpdates(provider, minTime, minDistance, new LocationListener() {
                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {

                        }

                        @Override
                        public void onProviderEnabled(String provider) {

                        }

                        @Override
                        public void onProviderDisabled(String provider) {

                        }

                        @Override
                        public void onLocationChanged(Location location) {
                            try {
                                // Removes only this listener, making it a one-shot request for the
                                // first update.
                                locationManager.removeUpdates(this);
                            } catch (SecurityException e) {
                                ErrorHandler.PrintError(e);
                            }
                            msg.obj = location;
                            if (my_callback != null) {
                                my_callback.handleMessage(msg);
                            }
                        }
                    });
                } else {
                    msg.obj = location;
                }
            }
            // Reached on every successful path, including when only listeners were registered; in
            // that case msg.obj is still null here.
            if (my_callback != null) {
                my_callback.handleMessage(msg);
            }
            return;
        } catch (SecurityException e) {
            ErrorHandler.PrintError(e);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        // On failure the callback gets null instead of a Message, so callbacks must handle both.
        if (my_callback != null) {
            my_callback.handleMessage(null);
        }
    }

    /**
     * Great-circle distance by the haversine formula, using an earth radius of 3958.75 miles and
     * 1609 meters per mile, returned in meters.
     */
    public static float GetDistance(float startLatitude, float startLongitude, float endLatitude, float endLongitude) {
        final double miles = 3958.75;
        final double meters_mile = 1609.0;

        try {
            // Latitude and longitude differences in radians
            double dLon = Math.toRadians(endLongitude - startLongitude);
            double dLat = Math.toRadians(endLatitude - startLatitude);

            double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                    + Math.cos(Math.toRadians(startLatitude))
                    * Math.cos(Math.toRadians(endLatitude))
                    * Math.sin(dLon / 2) * Math.sin(dLon / 2);

            // c is the central angle in radians. For points one degree of latitude apart on one
            // meridian: dLat is about 0.017453, a is about 0.0000761 and c is about 0.017453. That
            // gives about 69.09 miles, or about 111,170 meters.
            double c = 2 * Math.atan2(Math.sqrt(a),
                    Math.sqrt(1 - a));

            // Radius of earth
            double radiusE = miles;// Miles

            double distance = radiusE * c;

            distance = distance * meters_mile; // meters
            return (float) distance;
        } catch (Exception ee) {
            ErrorHandler.PrintError(ee);
            // A failure yields 0, the same value as for two identical points.
            return 0;
        }
    }

}
