/*
 * Checks the stats tab against a fake server. The tab polls devices and telemetry and shows the
 * local device and its peer side by side, with role and name in the headers. It also shows the
 * distance between their positions and a history list, and marks values that changed since the
 * previous poll. Other cases cover the simulate button, which feeds a frame into the uploader, the
 * push button, which sends those stats to the peer as a command, and the warning and refused push
 * when only the local device is listed.
 */
package com.alvenex.loratester;

import static com.alvenex.loratester.TestApp.app;
import static com.alvenex.loratester.TestApp.text;
import static com.alvenex.loratester.TestApp.uploader;
import static com.alvenex.loratester.TestApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StatsTabTest {

    /**
     * Builds one device as JSON for the /api/devices reply, with last_seen set to now so the
     * device counts as fresh. Locale.US keeps a dot as the decimal separator. meta is embedded as
     * a JSON string with its inner quotes escaped, or as null.
     */
    static String device(String id, String label, String role, double lat, double lon, String meta) {
        return String.format(Locale.US, "{\"device_id\":\"%s\",\"label\":\"%s\",\"role\":\"%s\",\"lat\":%f,"
                        + "\"lon\":%f,\"meta\":%s,\"last_seen\":%f}", id, label, role, lat, lon,
                meta == null ? "null" : "\"" + meta.replace("\"", "\\\"") + "\"",
                System.currentTimeMillis() / 1000.0);
    }

    /**
     * The third cell of the first row in the dynamic comparison table, which holds the peer's
     * RSSI.
     */
    private static TextView peerRssiCell(MainActivity activity) {
        TableLayout table = activity.findViewById(R.id.compareDynamicTable);
        return (TextView) ((TableRow) table.getChildAt(0)).getChildAt(2);
    }

    @Test
    public void showsBothDevicesDistanceHistoryAndPushesStatsToThePeer() throws Exception {
        try (FakeServer server = new FakeServer()) {
            String self = uploader().getDeviceId();
            String peerMeta = "{\"role\":\"RX\",\"rssi_dbm\":-90,\"rx_quality_percent\":80}";
            // The local device is TX with no meta; peer-1 is RX and carries its radio values in
            // meta.
            server.on("GET /api/devices", "[" + device(self, "Me", "TX", 55.75, 37.60, null) + ","
                    + device("peer-1", "Peer", "RX", 55.76, 37.60, peerMeta) + "]");
            // Two history entries for the local device, the second with only the required fields.
            server.on("GET /api/telemetry", "[{\"id\":2,\"device_id\":\"" + self + "\",\"ts\":1.7E9,"
                    + "\"role\":\"TX\",\"rssi\":-50},{\"id\":1,\"device_id\":\"" + self + "\",\"ts\":1.7E9}]");
            TestApp.pointAt(server);
            MainActivity activity = TestApp.openTab(1, R.id.radioComparePanel);

            waitUntil("peer shown", () -> text(activity, R.id.compareRxHeader).equals("RX · Peer"));
            waitUntil("status with name", () -> text(activity, R.id.statsStatus).contains("Me"));
            assertEquals("TX · Me", text(activity, R.id.compareTxHeader));
            assertEquals("-90 dBm", peerRssiCell(activity).getText().toString());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.statsDistance).getVisibility());
            // The devices are 0.01 degrees of latitude apart, about 1112 m, so the distance text
            // contains 1112.
            assertTrue(text(activity, R.id.statsDistance), text(activity, R.id.statsDistance).contains("1112"));
            assertEquals(View.GONE, activity.findViewById(R.id.statsPeerWarning).getVisibility());
            RecyclerView history = activity.findViewById(R.id.statsHistoryList);
            assertEquals(2, history.getAdapter().getItemCount());
            // The history request asks the server for at most 30 entries.
            assertTrue(server.requests("GET /api/telemetry").get(0).query().contains("limit=30"));
            // The first values shown may be marked as changed; once a later poll returns the same
            // values, the background mark is cleared.
            waitUntil("no mark once a poll repeats the values", () -> peerRssiCell(activity).getBackground() == null);

            // The peer's RSSI changes from -90 to -70 on the next poll.
            server.on("GET /api/devices", "[" + device(self, "Me", "TX", 55.75, 37.60, null) + ","
                    + device("peer-1", "Peer", "RX", 55.76, 37.60, peerMeta.replace("-90", "-70")) + "]");
            waitUntil("changed value", () -> peerRssiCell(activity).getText().toString().equals("-70 dBm"));
            // The changed cell is marked with this translucent highlight color.
            assertEquals(0x33E94560, ((ColorDrawable) peerRssiCell(activity).getBackground()).getColor());

            // Simulate produces a local TX frame whose meta carries the payload "Sim TX".
            activity.findViewById(R.id.btnSimulate).performClick();
            waitUntil("simulated frame", () -> uploader().getLastStats() != null);
            assertEquals("TX", uploader().getLastStats().role);
            assertTrue(uploader().getLastStats().metaJson.contains("\"payload\":\"Sim TX\""));

            // Push sends the latest stats to the peer as a stats_push command addressed to peer-1.
            activity.findViewById(R.id.btnPushStats).performClick();
            waitUntil("stats pushed", () -> !server.requests("POST /api/commands").isEmpty());
            String push = server.requests("POST /api/commands").get(0).body();
            assertTrue(push, push.contains("\"to_device_id\":\"peer-1\""));
            assertTrue(push, push.contains("\"kind\":\"stats_push\""));
            assertTrue(push, push.contains("Sim TX"));
        }
    }

    @Test
    public void warnsWhenThereIsNoPeerAndRefusesToPush() throws Exception {
        try (FakeServer server = new FakeServer()) {
            // Only the local device is listed, so there is no peer.
            server.on("GET /api/devices", "[" + device(uploader().getDeviceId(), "Me", "TX", 55.75, 37.60, null) + "]");
            TestApp.pointAt(server);
            MainActivity activity = TestApp.openTab(1, R.id.radioComparePanel);
            waitUntil("warning", () -> activity.findViewById(R.id.statsPeerWarning).getVisibility() == View.VISIBLE);
            // With no peer the warning is shown, and its text contains 1.
            assertTrue(text(activity, R.id.statsPeerWarning).contains("1"));
            // Pushing without a peer shows the peer-unavailable toast and sends no command.
            activity.findViewById(R.id.btnPushStats).performClick();
            assertEquals(app().getString(R.string.at_peer_unavailable),
                    org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            assertTrue(server.requests("POST /api/commands").isEmpty());
        }
    }
}
