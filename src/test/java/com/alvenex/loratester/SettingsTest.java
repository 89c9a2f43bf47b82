/*
 * Exercises the settings tab and SettingsRepository. Save trims and stores the fields, stores
 * defaults for blank or invalid input, posts a presence telemetry record, and starts or stops the
 * telnet link along with the foreground service. A freshly created LoraApp reconnects by itself
 * when the telnet switch was saved on. The repository also replaces a certain stored server URL
 * with the default, and replaces an empty device id with a generated one that persists.
 */
package com.alvenex.loratester;

import static com.alvenex.loratester.TestApp.app;
import static com.alvenex.loratester.TestApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.Context;
import android.provider.Settings;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Sets a view's text by id, as typing would. The view must be a TextView, or the cast throws.
     */
    private static void type(MainActivity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    @Test
    public void saveStoresFieldsRegistersDeviceAndStartsOrStopsTheRadioLink() throws Exception {
        try (FakeServer server = new FakeServer(); FakeRadio radio = new FakeRadio()) {
            TestApp.setOnline(true);
            // Tab 4 is the settings tab; the wait holds until its Save button exists.
            MainActivity activity = TestApp.openTab(4, R.id.btnSaveSettings);
            SettingsRepository settings = app().getSettingsRepository();
            assertEquals(settings.getServerUrl(), TestApp.text(activity, R.id.editServerUrl));
            assertTrue(TestApp.text(activity, R.id.deviceIdLabel).contains(settings.getOrCreateDeviceId()));
            // Location permission is granted before Save. The started-service list is cleared so
            // that getNextStartedService later returns what Save started.
            shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            shadowOf(app()).clearStartedServices();

            // The spaces around the URL check that Save trims it, since the stored value must
            // equal server.url().
            type(activity, R.id.editServerUrl, " " + server.url() + " ");
            type(activity, R.id.editTelnetHost, "127.0.0.1");
            type(activity, R.id.editTelnetPort, String.valueOf(radio.port()));
            type(activity, R.id.editDeviceLabel, "Field TX");
            ((SwitchMaterial) activity.findViewById(R.id.switchTelnet)).setChecked(true);
            activity.findViewById(R.id.btnSaveSettings).performClick();

            assertEquals(server.url(), settings.getServerUrl());
            assertEquals(radio.port(), settings.getTelnetPort());
            assertTrue(settings.isTelnetEnabled());
            // Presence is sent as a telemetry post that carries the device id and the typed label.
            waitUntil("presence posted", () -> !server.requests("POST /api/telemetry").isEmpty());
            String presence = server.requests("POST /api/telemetry").get(0).body();
            assertTrue(presence, presence.contains("\"device_id\":\"" + settings.getOrCreateDeviceId() + "\""));
            assertTrue(presence, presence.contains("\"device_label\":\"Field TX\""));
            assertTrue(radio.awaitConnection());
            // Save with the switch on also started LoraForegroundService.
            Intent service = shadowOf(app()).getNextStartedService();
            assertEquals(LoraForegroundService.class.getName(), service.getComponent().getClassName());

            ((SwitchMaterial) activity.findViewById(R.id.switchTelnet)).setChecked(false);
            activity.findViewById(R.id.btnSaveSettings).performClick();
            waitUntil("radio link closed", radio::clientClosed);
            assertFalse(settings.isTelnetEnabled());
        }
    }

    @Test
    public void atTheNextStartTheAppConnectsByItselfWhenTheSwitchWasOn() throws Exception {
        try (FakeServer server = new FakeServer(); FakeRadio radio = new FakeRadio()) {
            TestApp.setOnline(true);
            SettingsRepository settings = app().getSettingsRepository();
            settings.setServerUrl(server.url());
            settings.setTelnetPort(radio.port());
            settings.setTelnetEnabled(true);

            // A second LoraApp on the same base context reads the same preferences, so its
            // onCreate sees the settings saved above, as after a process restart.
            LoraApp restarted = new LoraApp();
            // attach is not public API, so ReflectionHelpers invokes it to give the new app its
            // base context before onCreate.
            ReflectionHelpers.callInstanceMethod(restarted, "attach",
                    ReflectionHelpers.ClassParameter.from(Context.class, app().getBaseContext()));
            restarted.onCreate();
            assertTrue(radio.awaitConnection());
            waitUntil("presence posted", () -> !server.requests("POST /api/telemetry").isEmpty());
            // Stops the second app's telnet link so it does not stay connected after the fake
            // radio closes.
            restarted.getTelemetryUploader().stopTelnet();
        }
    }

    @Test
    public void clearedOrInvalidFieldsStoreTheDefaults() {
        MainActivity activity = TestApp.openTab(4, R.id.btnSaveSettings);
        type(activity, R.id.editServerUrl, "   ");
        type(activity, R.id.editTelnetHost, "");
        // This port cannot be parsed as an int (it is above 2147483647), so the default 2727 is
        // stored.
        type(activity, R.id.editTelnetPort, "99999999999");
        type(activity, R.id.editRssiRegex, "");
        type(activity, R.id.editDeviceLabel, "  ");
        activity.findViewById(R.id.btnSaveSettings).performClick();

        SettingsRepository settings = app().getSettingsRepository();
        assertEquals("https://lora.example", settings.getServerUrl());
        assertEquals("127.0.0.1", settings.getTelnetHost());
        assertEquals(2727, settings.getTelnetPort());
        assertEquals(SettingsRepository.DEFAULT_RSSI_REGEX, settings.getRssiRegex());
        // A blank label is stored as an empty string, not as a default label.
        assertEquals("", settings.getDeviceLabel());
    }

    @Test
    public void batteryButtonAsksTheSystemToStopOptimizingTheApp() {
        MainActivity activity = TestApp.openTab(4, R.id.btnSaveSettings);
        activity.findViewById(R.id.btnBatteryOptimization).performClick();
        Intent request = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:" + app().getPackageName(), request.getDataString());
    }

    @Test
    public void legacyServerUrlIsMigratedAndAnEmptyDeviceIdIsReplaced() {
        SharedPreferences prefs = app().getSharedPreferences("loratester_settings", Context.MODE_PRIVATE);
        // commit writes synchronously, so the repository built next reads these values.
        prefs.edit().putString("server_url", " HTTP://mapserver.example:7634// ").putString("device_id", "").commit();
        SettingsRepository settings = new SettingsRepository(app());
        // This URL, with an upper-case scheme, trailing slashes and spaces, is replaced by
        // DEFAULT_SERVER when the repository loads.
        assertEquals(SettingsRepository.DEFAULT_SERVER, settings.getServerUrl());
        // The empty id is replaced by "android-" followed by eight lower-case hex digits.
        assertTrue(settings.getOrCreateDeviceId().matches("android-[0-9a-f]{8}"));
        // A second repository returns the same id, so the generated id was saved rather than made
        // on each call.
        assertEquals(settings.getOrCreateDeviceId(), new SettingsRepository(app()).getOrCreateDeviceId());

        prefs.edit().putString("server_url", "http://127.0.0.1:8080").commit();
        // A plain localhost http URL is kept as stored, so not every http URL is replaced.
        assertEquals("http://127.0.0.1:8080", new SettingsRepository(app()).getServerUrl());
        // setDeviceLabel accepts null, and the getter then returns null rather than an empty
        // string.
        settings.setDeviceLabel(null);
        assertNull(settings.getDeviceLabel());
    }
}
