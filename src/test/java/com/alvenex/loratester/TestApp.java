/*
 * Shared helpers for the Robolectric tests. They reach the application and its TelemetryUploader,
 * launch MainActivity on a tab, feed GPS fixes, point the app at a FakeServer, connect it to a
 * FakeRadio and fake the network state. The app does work on real threads and on the main looper,
 * so waitUntil polls a condition while advancing the looper; openTab and connectRadio wait through
 * it. The two constant blocks are sample radio console frames, each ending with the ANSI
 * clear-screen sequence.
 */
package com.alvenex.loratester;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The app as LoraApp joined it, with network state fed the way NetworkMonitor receives it. */
final class TestApp {

    /**
     * A transmit frame: a role line, then label and value lines separated by CRLF. RadioLinkTest
     * expects role TX and 17 dBm parsed from it, and splits it at character 20.
     */
    static final String SEND_BLOCK = "SEND\r\nFrequency:         433000000 Hz\r\nPower:             17 dBm\r\n"
            + "Spreading Factor:  9\r\nBandwidth:         125 kHz\r\nPacket Number:     5\r\n"
            + "Payload:           ping\r\n\u001b[2J";
    /**
     * A receive frame; RadioLinkTest expects its RSSI to be posted as -91.0.
     */
    static final String RECEIVE_BLOCK = "RECEIVE\r\nFrequency:         433000000 Hz\r\n"
            + "Spreading Factor:  9\r\nRSSI:              -91 dBm\r\nSNR:               7.5 dB\r\n"
            + "RX Quality:        88.5 %\r\nPacket Receive:    40\r\n\u001b[2J";

    private TestApp() {
    }

    static LoraApp app() {
        return (LoraApp) RuntimeEnvironment.getApplication();
    }

    static TelemetryUploader uploader() {
        return app().getTelemetryUploader();
    }

    /** Launches MainActivity and selects a tab; waits until that tab's view shows viewId. */
    static MainActivity openTab(int position, int viewId) {
        // setup() takes the activity through create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(position).select();
        // Waits because the selected tab's content may only appear after the main looper runs.
        waitUntil("tab " + position, () -> activity.findViewById(viewId) != null);
        return activity;
    }

    /** The text a TextView of the activity shows. */
    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A GPS fix, handed over the way LocationTracker hands it to the foreground service. */
    static void fix(double lat, double lon, double alt) {
        // Creates a new service instance on each call and passes the fix straight to onLocation.
        Robolectric.buildService(LoraForegroundService.class).create().get().onLocation(lat, lon, alt);
    }

    /** What Settings' Save does for the server field. */
    static void pointAt(FakeServer server) {
        app().getSettingsRepository().setServerUrl(server.url());
        // refreshApi is called after changing the URL so that the uploader uses the new server.
        uploader().refreshApi();
    }

    static void connectRadio(FakeRadio radio) throws InterruptedException {
        app().getSettingsRepository().setTelnetHost("127.0.0.1");
        app().getSettingsRepository().setTelnetPort(radio.port());
        uploader().startTelnet();
        // Two waits: first the radio sees its socket accepted, then the uploader's own connected
        // flag turns on.
        if (!radio.awaitConnection()) {
            throw new AssertionError("the app did not connect to the radio");
        }
        waitUntil("telnet connected", () -> uploader().isTelnetConnected());
    }

    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no capabilities added, the network reads as offline.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        // The active network's capabilities are replaced, and each registered callback is then
        // told directly, so the app learns of the change through its callbacks as well as through
        // later queries.
        Network network = cm.getActiveNetwork();
        shadowOf(cm).setNetworkCapabilities(network, caps);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(network, caps);
        }
    }

    /** Runs the main looper (its clock too) until the condition holds; fails after 15 s. */
    static void waitUntil(String what, BooleanSupplier condition) {
        // The deadline uses wall-clock time, because the looper's clock is advanced artificially
        // below.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // idleFor moves the looper's fake clock forward 50 ms, running posted and delayed
            // tasks. The sleep gives background threads real time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs any tasks posted after the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
