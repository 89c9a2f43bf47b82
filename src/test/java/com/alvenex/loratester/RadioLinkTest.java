/*
 * Drives the radio link end to end against a fake HTTP server and a fake telnet radio, checking
 * that text frames from the radio become parsed stats and telemetry posts. Each test sets the
 * network state, points the app at the server and connects the radio, in that order, so the
 * uploader has its URL and connectivity before any frame arrives. The cases cover a frame split
 * across reads, frames queued while offline, and a failed post that is retried after a later
 * successful one.
 */
package com.alvenex.loratester;

import static com.alvenex.loratester.TestApp.uploader;
import static com.alvenex.loratester.TestApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvenex.loratester.telnet.StatsExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RadioLinkTest {

    @Test
    public void radioFramesBecomeStatsAndArePostedAsTelemetry() throws Exception {
        // try-with-resources closes both fakes even when an assertion fails, so no socket leaks
        // into the next test.
        try (FakeServer server = new FakeServer(); FakeRadio radio = new FakeRadio()) {
            TestApp.setOnline(true);
            TestApp.pointAt(server);
            TestApp.connectRadio(radio);

            // The frame is split at character 20 over two sends, with junk ahead of it, so the
            // reader must join partial input; the junk still reaches the console log.
            radio.send("noise before\r\n" + TestApp.SEND_BLOCK.substring(0, 20));
            radio.send(TestApp.SEND_BLOCK.substring(20));
            waitUntil("telemetry posted", () -> !server.requests("POST /api/telemetry").isEmpty());

            StatsExtractor.ExtractedStats stats = uploader().getLastStats();
            assertEquals("TX", stats.role);
            assertEquals(17.0, stats.txPowerDbm, 0);
            String body = server.requests("POST /api/telemetry").get(0).body();
            assertTrue(body, body.contains("\"role\":\"TX\""));
            // The 433000000 Hz frequency is posted as a double, so it shows in exponent form.
            assertTrue(body, body.contains("\"frequency_hz\":4.33E8"));
            assertTrue(uploader().getConsoleLog().contains("noise before"));
        }
    }

    @Test
    public void framesWaitInTheQueueWhileOfflineAndAreSentWhenTheNetworkIsBack() throws Exception {
        try (FakeServer server = new FakeServer(); FakeRadio radio = new FakeRadio()) {
            // Offline before connecting, so the first frame cannot be posted.
            TestApp.setOnline(false);
            TestApp.pointAt(server);
            TestApp.connectRadio(radio);

            radio.send(TestApp.RECEIVE_BLOCK);
            // While offline the frame goes into the queue instead of being posted, so the count
            // reaches exactly 1 and the server sees no telemetry request.
            waitUntil("frame queued", () -> uploader().getPendingUploadCount() == 1);
            assertTrue(server.requests("POST /api/telemetry").isEmpty());

            // Going online reaches the app through the network callbacks that setOnline fires, and
            // that triggers the flush.
            TestApp.setOnline(true);
            waitUntil("queue flushed", () -> uploader().getPendingUploadCount() == 0);
            String body = server.requests("POST /api/telemetry").get(0).body();
            assertTrue(body, body.contains("\"role\":\"RX\""));
            assertTrue(body, body.contains("\"rssi\":-91.0"));
        }
    }

    @Test
    public void aFailedPostIsQueuedAndSentAfterTheNextSuccessfulOne() throws Exception {
        try (FakeServer server = new FakeServer(); FakeRadio radio = new FakeRadio()) {
            TestApp.setOnline(true);
            TestApp.pointAt(server);
            TestApp.connectRadio(radio);
            // Answering 500 makes the post of the next frame fail, which puts that frame in the
            // queue.
            server.on("POST /api/telemetry", 500, "{}");
            radio.send(TestApp.SEND_BLOCK);
            waitUntil("failed post queued", () -> uploader().getPendingUploadCount() == 1);

            server.on("POST /api/telemetry", "{\"ok\":true}");
            radio.send(TestApp.RECEIVE_BLOCK);
            waitUntil("queue drained", () -> uploader().getPendingUploadCount() == 0);
            // The console line follows the queue's flush, so it is awaited too.
            waitUntil("flush reported", () -> uploader().getConsoleLog().contains("uploaded 1 queued frame"));
            // Three posts reach the server: the failed SEND frame, the RX frame, and the queued
            // SEND frame sent again after it.
            assertEquals(3, server.requests("POST /api/telemetry").size());
        }
    }
}
