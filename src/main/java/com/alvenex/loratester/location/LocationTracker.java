/*
 * Wraps the fused location client so that callers get high-accuracy fixes about once per second as
 * plain latitude, longitude and altitude values. start builds the request and registers one
 * callback, which is delivered on the main thread. The callback field doubles as the running flag:
 * stop unregisters the callback and clears the field, after which start can register a fresh one.
 */
package com.alvenex.loratester.location;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

public class LocationTracker {

    public interface Listener {
        void onLocation(double lat, double lon, double alt);
    }

    private final FusedLocationProviderClient client;
    private final Listener listener;
    private LocationCallback callback;

    public LocationTracker(Context context, Listener listener) {
        this.client = LocationServices.getFusedLocationProviderClient(context);
        this.listener = listener;
    }

    public void start() {
        // Without this guard a second start would overwrite the field, so stop could remove only
        // the newer callback while the older one kept delivering fixes.
        if (callback != null) return;
        LocationRequest request = new LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY, 1000)
                .setMinUpdateIntervalMillis(1000)
                .setMaxUpdateDelayMillis(2000)
                .setWaitForAccurateLocation(false)
                .build();
        callback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                if (result.getLastLocation() == null) return;
                double lat = result.getLastLocation().getLatitude();
                double lon = result.getLastLocation().getLongitude();
                double alt = result.getLastLocation().getAltitude();
                // Fixes that fail the coordinate check are dropped without notice, so the listener
                // can see gaps in the stream.
                if (GeoUtils.isValidCoordinate(lat, lon)) {
                    listener.onLocation(lat, lon, alt);
                }
            }
        };
        // Passing the main looper means onLocation runs on the UI thread.
        client.requestLocationUpdates(request, callback, Looper.getMainLooper());
    }

    public void stop() {
        if (callback != null) {
            client.removeLocationUpdates(callback);
            callback = null;
        }
    }
}
