/*
 * Sets up the five-tab pager and asks for missing runtime permissions, then starts the foreground
 * service. Because ensureRunning does nothing until fine location is granted, it is called both in
 * onCreate and again when the permission answer arrives. The two static helpers let any Context
 * check whether the app is exempt from battery optimization and open the screen that asks for it.
 */
package com.alvenex.loratester;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.alvenex.loratester.ui.MainPagerAdapter;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

/**
 * Five tabs in MainPagerAdapter's order; asks for location (and notifications) and starts the
 * foreground service.
 */
public class MainActivity extends AppCompatActivity {

    private static final int REQUEST_PERMISSIONS = 1;
    /**
     * The tab position indexes this array directly, so it needs as many titles as MainPagerAdapter
     * has pages, in the same order; a sixth page would throw ArrayIndexOutOfBoundsException.
     */
    private static final int[] TAB_TITLES = {
            R.string.tab_map, R.string.tab_stats, R.string.tab_at, R.string.tab_chat, R.string.tab_settings
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewPager2 pager = findViewById(R.id.viewPager);
        TabLayout tabs = findViewById(R.id.tabLayout);
        pager.setAdapter(new MainPagerAdapter(this));
        new TabLayoutMediator(tabs, pager, (tab, position) -> tab.setText(TAB_TITLES[position])).attach();

        requestMissingPermissions();
        // Starts the service at once when location was already granted; otherwise it is a no-op
        // and the permission callback retries it.
        LoraForegroundService.ensureRunning(this);
    }

    private void requestMissingPermissions() {
        List<String> missing = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
            // From Android 12 a fine-location request must include coarse, and the user may grant
            // only coarse, in which case the service still does not start.
            missing.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // POST_NOTIFICATIONS is a runtime permission only from Android 13.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        // With nothing missing no dialog is shown, so onRequestPermissionsResult does not run and
        // the call in onCreate is the only start.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS) {
            // Runs whatever the user answered; ensureRunning checks fine location itself.
            LoraForegroundService.ensureRunning(this);
        }
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as not exempt.
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static void openBatteryOptimizationSettings(Context context) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may be an application or service
        // context rather than an activity.
        Intent request = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + context.getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(request);
        } catch (ActivityNotFoundException e) {
            // Devices with no handler for the per-app request fall back to the general battery
            // optimization list, where the user finds the app by hand.
            context.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
