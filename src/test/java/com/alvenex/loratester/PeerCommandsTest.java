/*
 * Checks that commands polled from the server for this device are carried out. A macro's lines are
 * written to the local radio in order, and a stats_push fills the peer stats cache. FakeServer
 * scripts the pending list, and FakeRadio records what the app writes.
 */
package com.alvenex.loratester;

import static com.alvenex.loratester.TestApp.app;
import static com.alvenex.loratester.TestApp.uploader;
import static com.alvenex.loratester.TestApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PeerCommandsTest {

    @Test
    public void macroCommandsRunOnTheLocalModuleAndStatsPushesFillThePeerCache() throws Exception {
        try (FakeServer server = new FakeServer(); FakeRadio radio = new FakeRadio()) {
            String self = uploader().getDeviceId();
            TestApp.connectRadio(radio);
            server.on("GET /api/commands/pending", "[{\"id\":1,\"from_device_id\":\"peer\",\"to_device_id\":\"" + self
                    + "\",\"kind\":\"macro\",\"payload\":{\"lines\":[\"S\",\"AT+SF=8\",\"AT+TX\"]}},"
                    + "{\"id\":2,\"from_device_id\":\"peer\",\"to_device_id\":\"" + self + "\",\"kind\":\"stats_push\","
                    + "\"payload\":{\"meta\":\"{\\\"role\\\":\\\"RX\\\",\\\"rssi_dbm\\\":-77}\",\"role\":\"RX\",\"rssi\":-77.0}}]");
            TestApp.pointAt(server);

            // Once the first line arrives, the pending list is emptied, so later polls do not hand
            // over the same commands again.
            assertEquals("S", radio.nextLine());
            server.on("GET /api/commands/pending", "[]");
            assertEquals("AT+SF=8", radio.nextLine());
            assertEquals("AT+TX", radio.nextLine());
            // The first poll must name this device in its query.
            assertTrue(server.requests("GET /api/commands/pending").get(0).query().contains("device_id=" + self));
            waitUntil("peer stats cached", () -> app().getPeerStatsCache().get() != null);
            PeerStatsCache.Snapshot snap = app().getPeerStatsCache().get();
            assertEquals("RX", snap.role);
            // The snapshot's role, rssi and raw meta all come from the stats_push payload.
            assertEquals(-77.0, snap.rssi, 0);
            assertTrue(snap.meta.contains("rssi_dbm"));
        }
    }
}
