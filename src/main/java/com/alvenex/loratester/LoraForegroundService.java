/*
 * Keeps the process running as a location-type foreground service with an ongoing low-importance
 * notification, and forwards every GPS fix from its LocationTracker to the app's uploader and
 * track recorder. The service is started only through ensureRunning, which checks the
 * fine-location permission first. onCreate posts the notification and builds the tracker,
 * onStartCommand starts tracking, and onDestroy stops it.
 */
package com.alvenex.loratester;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.alvenex.loratester.location.LocationTracker;

/**
 * Foreground service that keeps the app alive in the field and feeds GPS fixes to the uploader
 * and the track recorder.
 */
public class LoraForegroundService extends Service implements LocationTracker.Listener {

    private static final String CHANNEL_ID = "lora_background";
    private static final int NOTIFICATION_ID = 1;

    private LocationTracker locationTracker;

    /**
     * A location foreground service may only start once location is granted; MainActivity calls
     * this again when the permission answer comes.
     */
    public static void ensureRunning(Context context) {
        // Only fine location counts; a user who granted just approximate location gets no service.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            ContextCompat.startForegroundService(context, new Intent(context, LoraForegroundService.class));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager nm = getSystemService(NotificationManager.class);
        // A channel must exist before its notification is posted on Android 8 and later;
        // recreating one with the same id and values does nothing.
        nm.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, getString(R.string.service_channel), NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.service_text))
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The three-argument startForeground with a service type exists only from Android 10;
            // older versions take no type.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        // Built here but started in onStartCommand, which runs after onCreate.
        locationTracker = new LocationTracker(this, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start comes through ensureRunning; start() ignores a second call.
        locationTracker.start();
        // START_STICKY lets the system recreate the service after killing it, possibly with a null
        // intent; onStartCommand never reads the intent, so that is fine.
        return START_STICKY;
    }

    @Override
    public void onLocation(double lat, double lon, double alt) {
        // Relies on the app's Application class being LoraApp.
        LoraApp app = (LoraApp) getApplication();
        app.getTelemetryUploader().updateLocation(lat, lon);
        // Only the recorder gets the altitude; the uploader takes latitude and longitude alone.
        app.getTrackRecorder().updateLocation(lat, lon, alt);
    }

    @Override
    public void onDestroy() {
        // Null when onCreate did not reach the tracker's creation.
        if (locationTracker != null) {
            locationTracker.stop();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is only started.
        return null;
    }
}
