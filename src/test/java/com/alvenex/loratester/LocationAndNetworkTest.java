/*
 * Checks two app-wide services under Robolectric: the foreground location service and the network
 * monitor. The first test feeds a fix straight into the service and expects it in the uploader
 * and, while recording, as track points. The second takes the app offline and queues an upload. It
 * then checks that coming online sends that upload exactly once and that listeners hear each
 * change of state once.
 */
package com.alvenex.loratester;

import static com.alvenex.loratester.TestApp.app;
import static com.alvenex.loratester.TestApp.uploader;
import static com.alvenex.loratester.TestApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;

import com.alvenex.loratester.net.NetworkMonitor;
import com.alvenex.loratester.track.TrackRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LocationAndNetworkTest {

    @Test
    public void foregroundServiceHandsGpsFixesToTheUploaderAndTheRecorder() {
        // Fine location is granted before the service is created and started.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LoraForegroundService service = Robolectric.buildService(LoraForegroundService.class)
                .create().startCommand(0, 1).get();
        // A started service must have posted a foreground notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        TrackRecorder recorder = app().getTrackRecorder();
        recorder.start();
        waitUntil("recording", recorder::isRecording);
        assertFalse(uploader().hasGpsFix());

        // After one fix, the uploader must hold exactly these coordinates and the running recorder
        // must sample at least one point.
        service.onLocation(55.1, 37.2, 120);
        assertTrue(uploader().hasGpsFix());
        assertEquals(55.1, uploader().getGpsLat(), 0);
        assertEquals(37.2, uploader().getGpsLon(), 0);
        waitUntil("a sampled point", () -> recorder.getPointCount() > 0);
        recorder.stop();
    }

    @Test
    public void monitorIsStartedAndComingOnlineFlushesWhatWaited() throws Exception {
        try (FakeServer server = new FakeServer()) {
            ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
            // The monitor is expected to have registered exactly one callback before this test
            // touches it.
            assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
            NetworkMonitor monitor = app().getNetworkMonitor();
            List<Boolean> changes = new CopyOnWriteArrayList<>();
            monitor.addListener(changes::add);
            TestApp.setOnline(false);
            TestApp.pointAt(server);
            uploader().registerPresence();
            waitUntil("presence queued", () -> uploader().getPendingUploadCount() == 1);

            TestApp.setOnline(true);
            // Going online twice must count as one change. The expected list is false, true,
            // false, with a single telemetry POST.
            TestApp.setOnline(true);
            waitUntil("queue flushed", () -> uploader().getPendingUploadCount() == 0);
            assertEquals(1, server.requests("POST /api/telemetry").size());
            TestApp.setOnline(false);
            assertEquals(List.of(false, true, false), changes);
        }
    }
}
