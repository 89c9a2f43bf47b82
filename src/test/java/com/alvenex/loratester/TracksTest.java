/*
 * Tests the online and offline paths of TrackRecorder against a fake server. Online, start creates
 * a server track, and stop sends the points with a finish flag through sync. Offline, start
 * records locally with track id 0, and the track becomes a server track when the network returns.
 * A track stopped offline is kept as a pending sync, which a new recorder reloads and uploads. A
 * failing start endpoint is reported as an error, while an unreachable server falls back to local
 * recording.
 */
package com.alvenex.loratester;

import static com.alvenex.loratester.TestApp.app;
import static com.alvenex.loratester.TestApp.uploader;
import static com.alvenex.loratester.TestApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvenex.loratester.track.TrackRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TracksTest {

    /**
     * CopyOnWriteArrayList lets the listener add messages from another thread while waitUntil
     * reads them on the test thread.
     */
    private final List<String> errors = new CopyOnWriteArrayList<>();

    /**
     * Returns the app's shared recorder with a listener that only collects errors; state changes
     * are ignored.
     */
    private TrackRecorder recorder() {
        TrackRecorder recorder = app().getTrackRecorder();
        recorder.setListener(new TrackRecorder.Listener() {
            @Override
            public void onStateChanged(boolean recording, int pointCount, long trackId) {
            }

            @Override
            public void onError(String message) {
                errors.add(message);
            }
        });
        return recorder;
    }

    @Test
    public void onlineRecordingCreatesAServerTrackAndFinishesItWithThePoints() throws Exception {
        try (FakeServer server = new FakeServer()) {
            server.on("POST /api/tracks/start", "{\"ok\":true,\"track_id\":5}");
            server.on("POST /api/tracks/sync", "{\"ok\":true,\"track_id\":5}");
            TestApp.setOnline(true);
            TestApp.pointAt(server);
            TrackRecorder recorder = recorder();
            // The fix is delivered before start, so the recorder has a position to record.
            TestApp.fix(55.75, 37.6, 150);
            recorder.start();
            waitUntil("server track", () -> recorder.isRecording() && recorder.getTrackId() == 5);
            waitUntil("two points", () -> recorder.getPointCount() >= 2);
            recorder.stop();
            // A track id of -1 after stop means the server track was finished.
            waitUntil("finished", () -> recorder.getTrackId() == -1);

            String sync = server.requests("POST /api/tracks/sync").get(0).body();
            assertTrue(sync, sync.contains("\"track_id\":5") && sync.contains("\"finish\":true"));
            // Points carry the fix's latitude, and its altitude as altitude_gps 150.0.
            assertTrue(sync, sync.contains("\"lat\":55.75") && sync.contains("\"altitude_gps\":150.0"));
            assertFalse(recorder.hasPendingSync());
        }
    }

    @Test
    public void offlineRecordingIsPromotedToAServerTrackWhenTheNetworkComesBack() throws Exception {
        try (FakeServer server = new FakeServer()) {
            server.on("POST /api/tracks/start", "{\"ok\":true,\"track_id\":8}");
            // Offline from the start, so the recorder cannot create a server track.
            TestApp.setOnline(false);
            TestApp.pointAt(server);
            TrackRecorder recorder = recorder();
            TestApp.fix(55.75, 37.6, 0);
            recorder.start();
            // Offline, the track id is 0 and points build up in the pending flush count.
            waitUntil("local points", () -> recorder.getTrackId() == 0 && recorder.getPendingFlushCount() >= 2);
            // The offline start is reported through onError with the track_offline_started
            // message.
            assertTrue(errors.contains(app().getString(R.string.track_offline_started)));

            TestApp.setOnline(true);
            // Once the track is promoted to id 8, the buffered points are posted to
            // /api/tracks/8/points.
            waitUntil("promoted", () -> recorder.getTrackId() == 8 && !server.requests("POST /api/tracks/8/points").isEmpty());
            String points = server.requests("POST /api/tracks/8/points").get(0).body();
            assertTrue(points, points.contains("\"lat\":55.75"));
            // The fix had altitude 0, and the posted points carry no altitude_gps key.
            assertFalse(points, points.contains("altitude_gps"));
            assertTrue(recorder.isRecording());
        }
    }

    @Test
    public void aTrackStoppedOfflineSurvivesARestartAndSyncsWhenOnline() throws Exception {
        try (FakeServer server = new FakeServer()) {
            server.on("POST /api/tracks/sync", "{\"ok\":true,\"track_id\":11}");
            TestApp.setOnline(false);
            TestApp.pointAt(server);
            TrackRecorder recorder = recorder();
            TestApp.fix(55.75, 37.6, 0);
            recorder.start();
            waitUntil("local points", () -> recorder.getPointCount() >= 2);
            recorder.stop();
            // The track_sync_pending message shows that the stopped track was saved for a later
            // sync.
            waitUntil("pending sync saved", () -> errors.contains(app().getString(R.string.track_sync_pending)));
            int points = recorder.getPointCount();

            // A second recorder built from the same app, api, uploader, device id and network
            // monitor reads the saved state, as after a restart.
            TrackRecorder restarted = new TrackRecorder(app(), uploader().getServerApi(), uploader(),
                    uploader().getDeviceId(), app().getNetworkMonitor());
            assertTrue(restarted.hasPendingSync());
            assertFalse(restarted.isRecording());
            assertEquals(points, restarted.getPointCount());

            TestApp.setOnline(true);
            waitUntil("synced", () -> !restarted.hasPendingSync());
            String sync = server.requests("POST /api/tracks/sync").get(0).body();
            // The track never existed on the server, so the sync has no track_id but does carry
            // started_at and finish.
            assertFalse(sync, sync.contains("track_id"));
            assertTrue(sync, sync.contains("\"started_at\"") && sync.contains("\"finish\":true"));
            assertTrue(sync, sync.contains("\"lat\":55.75"));
        }
    }

    @Test
    public void startFallsBackToLocalOnlyWhenTheServerCannotBeReached() throws Exception {
        try (FakeServer server = new FakeServer()) {
            server.on("POST /api/tracks/start", 500, "{}");
            TestApp.setOnline(true);
            TestApp.pointAt(server);
            TrackRecorder recorder = recorder();
            recorder.start();
            // A 500 from the start endpoint is reported as "HTTP 500", and recording does not
            // begin.
            waitUntil("error", () -> errors.contains("HTTP 500"));
            assertFalse(recorder.isRecording());

            // Nothing is expected to listen on port 1 on localhost, so the start request cannot
            // reach a server.
            app().getSettingsRepository().setServerUrl("http://127.0.0.1:1");
            uploader().refreshApi();
            recorder.start();
            // With the server unreachable, start records locally with track id 0.
            waitUntil("local recording", () -> recorder.isRecording() && recorder.getTrackId() == 0);
            recorder.stop();
        }
    }
}
