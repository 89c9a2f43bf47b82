/*
 * Stores the app's server, telnet, parsing and device-identity settings in one private
 * SharedPreferences file, with a getter and setter per key. Getters fall back to the public
 * defaults when a key was never written, so callers never see a missing value except for the
 * device label. Constructing an instance first rewrites a stored server URL that matches one of
 * the legacy forms to the default. Every write uses apply(), so the value is visible to later
 * reads through this preferences object at once but reaches disk asynchronously.
 */
package com.alvenex.loratester;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class SettingsRepository {
    public static final String DEFAULT_SERVER = "https://telemetry.mapserver.example";
    public static final String DEFAULT_TELNET_HOST = "127.0.0.1";
    public static final int DEFAULT_TELNET_PORT = 2727;
    /**
     * Group 1 captures the signed number after "RSSI" or "Power", e.g. "RSSI: -97.5" yields
     * "-97.5".
     */
    public static final String DEFAULT_RSSI_REGEX = "(?:RSSI|Power)[:\\s]*(-?\\d+(?:\\.\\d+)?)";
    /**
     * Group 1 captures digits and dots after "range", e.g. "range 120.4" yields "120.4".
     */
    public static final String DEFAULT_RANGE_REGEX = "range[:\\s]*([\\d.]+)";

    private static final String PREFS = "loratester_settings";
    private static final String KEY_SERVER_URL = "server_url";
    private static final String KEY_TELNET_HOST = "telnet_host";
    private static final String KEY_TELNET_PORT = "telnet_port";
    private static final String KEY_RSSI_REGEX = "rssi_regex";
    private static final String KEY_RANGE_REGEX = "range_regex";
    private static final String KEY_TELNET_ENABLED = "telnet_enabled";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_DEVICE_LABEL = "device_label";

    /**
     * One of three URL forms treated as outdated; see isLegacyServerUrl.
     */
    private static final String LEGACY_SERVER_HTTP = "http://mapserver.example:7634";

    private final SharedPreferences prefs;

    public SettingsRepository(Context context) {
        prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Runs before any getter, so the first read of the server URL already sees the migrated
        // value.
        migrateLegacyServerUrl();
    }

    private void migrateLegacyServerUrl() {
        String current = prefs.getString(KEY_SERVER_URL, null);
        // An unset URL needs no rewrite because getServerUrl already defaults it; only a stored
        // legacy value is replaced.
        if (current == null || !isLegacyServerUrl(current)) return;
        prefs.edit()
                .putString(KEY_SERVER_URL, DEFAULT_SERVER)
                .apply();
    }

    static boolean isLegacyServerUrl(String url) {
        if (url == null) return false;
        String u = url.trim().toLowerCase();
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        return u.equals(LEGACY_SERVER_HTTP)
                || u.equals("http://mapserver.example")
                || u.equals("https://mapserver.example:7634");
    }

    public String getServerUrl() {
        return prefs.getString(KEY_SERVER_URL, DEFAULT_SERVER);
    }

    public void setServerUrl(String url) {
        prefs.edit().putString(KEY_SERVER_URL, url).apply();
    }

    public String getTelnetHost() {
        return prefs.getString(KEY_TELNET_HOST, DEFAULT_TELNET_HOST);
    }

    public void setTelnetHost(String host) {
        prefs.edit().putString(KEY_TELNET_HOST, host).apply();
    }

    public int getTelnetPort() {
        return prefs.getInt(KEY_TELNET_PORT, DEFAULT_TELNET_PORT);
    }

    public void setTelnetPort(int port) {
        prefs.edit().putInt(KEY_TELNET_PORT, port).apply();
    }

    public String getRssiRegex() {
        return prefs.getString(KEY_RSSI_REGEX, DEFAULT_RSSI_REGEX);
    }

    public void setRssiRegex(String regex) {
        prefs.edit().putString(KEY_RSSI_REGEX, regex).apply();
    }

    public String getRangeRegex() {
        return prefs.getString(KEY_RANGE_REGEX, DEFAULT_RANGE_REGEX);
    }

    public void setRangeRegex(String regex) {
        prefs.edit().putString(KEY_RANGE_REGEX, regex).apply();
    }

    public boolean isTelnetEnabled() {
        return prefs.getBoolean(KEY_TELNET_ENABLED, false);
    }

    public void setTelnetEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_TELNET_ENABLED, enabled).apply();
    }

    public String getOrCreateDeviceId() {
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null || id.isEmpty()) {
            // A stored empty string is regenerated too. The ID is "android-" plus the first 8
            // characters of a random UUID, which are hex digits; once saved it is reused on later
            // calls.
            id = "android-" + UUID.randomUUID().toString().substring(0, 8);
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    /** Optional custom device name; null = use device model. */
    public String getDeviceLabel() {
        return prefs.getString(KEY_DEVICE_LABEL, null);
    }

    public void setDeviceLabel(String label) {
        // Null deletes the key so getDeviceLabel returns null again; any other value is stored
        // trimmed, so a blank label is kept as an empty string.
        if (label == null) {
            prefs.edit().remove(KEY_DEVICE_LABEL).apply();
        } else {
            prefs.edit().putString(KEY_DEVICE_LABEL, label.trim()).apply();
        }
    }
}
