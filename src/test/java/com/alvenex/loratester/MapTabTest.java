/*
 * Exercises the map tab end to end against a FakeServer and, in one test, a FakeRadio. openMap
 * serves two devices: this one as TX at 55.75/37.60 and a peer as RX 0.01° further north. It then
 * opens tab 0 and waits until both devices are counted. The tests read layers off the mapsforge
 * MapView and texts off status views. They cover markers, centring, basemaps, live and saved
 * tracks, paired recording, the nearest-hill search and the elevation heatmap, including results
 * that arrive while the map tab is not shown.
 */
package com.alvenex.loratester;

import static com.alvenex.loratester.StatsTabTest.device;
import static com.alvenex.loratester.TestApp.text;
import static com.alvenex.loratester.TestApp.uploader;
import static com.alvenex.loratester.TestApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alvenex.loratester.map.EsriWorldImagery;
import com.alvenex.loratester.ui.ElevationHeatmapLayer;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapTabTest {

    /**
     * A three-point grid with radius 100 m and step 1 m, whose deltas range from -1.5 to 2.0 m.
     * The heatmap status is expected to echo these values and the point count of 3.
     */
    private static final String GRID = "{\"ok\":true,\"radius_m\":100,\"step_m\":1,\"min_delta_m\":-1.5,"
            + "\"max_delta_m\":2.0,\"points\":[{\"i\":0,\"j\":0,\"elevation_m\":100,\"delta_m\":0},"
            + "{\"i\":1,\"j\":0,\"elevation_m\":102,\"delta_m\":2},{\"i\":0,\"j\":1,\"elevation_m\":98.5,\"delta_m\":-1.5}]}";
    /**
     * Peer meta with role RX and 88 % quality, which the map shows as the RX quality line.
     */
    private static final String PEER_META = "{\"role\":\"RX\",\"rx_quality_percent\":88}";

    /**
     * Serves the two devices, brings the app online, opens the map and returns once the status
     * line counts 2 devices. The replace inserts an rssi of -90 just ahead of the peer's meta key,
     * so only the peer's entry carries one.
     */
    private static MainActivity openMap(FakeServer server) {
        String self = uploader().getDeviceId();
        server.on("GET /api/devices", "[" + device(self, "Me", "TX", 55.75, 37.60, null) + ","
                + device("peer-2", "Peer", "RX", 55.76, 37.60, PEER_META).replace("\"meta\"", "\"rssi\":-90,\"meta\"") + "]");
        TestApp.setOnline(true);
        TestApp.pointAt(server);
        MainActivity activity = TestApp.openTab(0, R.id.mapView);
        waitUntil("devices on the map", () -> text(activity, R.id.mapStatus).startsWith("На карте: 2"));
        return activity;
    }

    /**
     * Collects the map's layers that are instances of type, in the layer manager's order, so
     * get(0) is the first such layer.
     */
    private static <T extends Layer> List<T> layers(MainActivity activity, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Layer layer : ((MapView) activity.findViewById(R.id.mapView)).getLayerManager().getLayers()) {
            if (type.isInstance(layer)) {
                out.add(type.cast(layer));
            }
        }
        return out;
    }

    /**
     * Returns the map model's current centre.
     */
    private static LatLong center(MainActivity activity) {
        return ((MapView) activity.findViewById(R.id.mapView)).getModel().mapViewPosition.getCenter();
    }

    /**
     * With both the radio and the server connected, the server and radio icons should carry the
     * status_ok tint.
     */
    @Test
    public void showsDevicesLinkStateAndCentresAndSwitchesTheBasemap() throws Exception {
        try (FakeServer server = new FakeServer(); FakeRadio radio = new FakeRadio()) {
            TestApp.connectRadio(radio);
            MainActivity activity = openMap(server);
            assertEquals("На карте: 2 · TX: 1 · RX: 1 · сеть есть", text(activity, R.id.mapStatus));
            // The devices sit 0.01° of latitude apart, at about 111.2 km per degree: 0.01 × 111200
            // = 1112 m.
            assertEquals("TX–RX: 1112 м", text(activity, R.id.mapDistance));
            assertEquals("Качество RX: 88 %", text(activity, R.id.mapRxQuality));
            assertEquals(2, layers(activity, Marker.class).size());
            // The filters are compared by equality, so each icon's filter must use SRC_IN with the
            // status_ok colour.
            PorterDuffColorFilter ok = new PorterDuffColorFilter(
                    ContextCompat.getColor(activity, R.color.status_ok), PorterDuff.Mode.SRC_IN);
            assertEquals(ok, ((ImageView) activity.findViewById(R.id.iconServer)).getColorFilter());
            assertEquals(ok, ((ImageView) activity.findViewById(R.id.iconLora)).getColorFilter());

            MaterialButtonToggleGroup centre = activity.findViewById(R.id.mapCenterMode);
            // Centring on RX moves to the peer's latitude of 55.76. Centring on Me moves back to
            // 55.75.
            centre.check(R.id.centerRx);
            assertEquals(55.76, center(activity).latitude, 1e-9);
            centre.check(R.id.centerMe);
            assertEquals(55.75, center(activity).latitude, 1e-9);

            ((Spinner) activity.findViewById(R.id.mapBasemap)).setSelection(1);
            waitUntil("satellite layer", () -> tileSource(activity) == EsriWorldImagery.INSTANCE);

            // Once the devices are gone, centring on TX has no target. A toast appears and the
            // toggle group is left with nothing checked.
            server.on("GET /api/devices", "[]");
            waitUntil("markers removed", () -> layers(activity, Marker.class).isEmpty());
            centre.check(R.id.centerTx);
            assertEquals(activity.getString(R.string.map_center_unavailable), ShadowToast.getTextOfLatestToast());
            assertEquals(View.NO_ID, centre.getCheckedButtonId());
        }
    }

    /**
     * Reads the private tileSource field of the first TileDownloadLayer by reflection. Any
     * reflection failure becomes an AssertionError, so the test fails plainly.
     */
    private static Object tileSource(MainActivity activity) {
        try {
            Field field = TileDownloadLayer.class.getDeclaredField("tileSource");
            field.setAccessible(true);
            return field.get(layers(activity, TileDownloadLayer.class).get(0));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void recordsALiveTrackAndShowsASavedOneColouredByRxQuality() throws Exception {
        try (FakeServer server = new FakeServer()) {
            // One saved track, id 3. Its points carry qualities of 20 and 100, and the last point
            // has no meta.
            server.on("GET /api/tracks", "[{\"id\":3,\"device_id\":\"x\",\"started_at\":1.7E9,\"point_count\":3}]");
            server.on("GET /api/tracks/3", "{\"id\":3,\"points\":["
                    + "{\"lat\":55.75,\"lon\":37.60,\"ts\":1,\"role\":\"RX\",\"meta\":\"{\\\"rx_quality_percent\\\":20}\"},"
                    + "{\"lat\":55.751,\"lon\":37.60,\"ts\":2,\"meta\":\"{\\\"rx_quality_percent\\\":100}\"},"
                    + "{\"lat\":55.752,\"lon\":37.60,\"ts\":3}]}");
            // Starting a track on the server returns id 21, which the later sync must carry.
            server.on("POST /api/tracks/start", "{\"ok\":true,\"track_id\":21}");
            MainActivity activity = openMap(server);
            Spinner tracks = activity.findViewById(R.id.trackSpinner);
            // The spinner is expected to hold one entry more than there are saved tracks, so index
            // 1 selects track 3.
            waitUntil("saved tracks", () -> tracks.getAdapter() != null && tracks.getAdapter().getCount() == 2);
            tracks.setSelection(1);
            // Three points make two segments. The test expects amber for the first segment and
            // green for the second, matching the qualities of 20 and 100.
            waitUntil("track drawn", () -> layers(activity, Polyline.class).size() == 2);
            MapView map = activity.findViewById(R.id.mapView);
            // Opening a track must zoom past level 12 and keep every point of both segments inside
            // the visible bounding box.
            assertTrue(map.getModel().mapViewPosition.getZoomLevel() > 12);
            for (Polyline segment : layers(activity, Polyline.class)) {
                segment.getLatLongs().forEach(point -> assertTrue(point.toString(), map.getBoundingBox().contains(point)));
            }
            assertEquals(0xFFFFBF00, layers(activity, Polyline.class).get(0).getPaintStroke().getColor());
            assertEquals(0xFF00FF00, layers(activity, Polyline.class).get(1).getPaintStroke().getColor());

            // A fix before pressing record gives the live line its first point. The second fix
            // extends the line to two points.
            TestApp.fix(55.70, 37.50, 0);
            View track = activity.findViewById(R.id.btnTrack);
            track.performClick();
            waitUntil("recording", track::isActivated);
            waitUntil("live line", () -> layers(activity, Polyline.class).size() == 3);
            TestApp.fix(55.71, 37.50, 0);
            waitUntil("live line grows", () -> layers(activity, Polyline.class).get(2).getLatLongs().size() == 2);
            assertTrue(text(activity, R.id.trackStatus).startsWith("Записано точек"));
            // The list served after stopping includes track 21, so the saved spinner grows from 2
            // to 3 entries.
            server.on("GET /api/tracks", "[{\"id\":21,\"started_at\":1.7E9,\"point_count\":2},"
                    + "{\"id\":3,\"started_at\":1.7E9,\"point_count\":3}]");
            track.performClick();
            waitUntil("stopped and synced", () -> !track.isActivated()
                    && !server.requests("POST /api/tracks/sync").isEmpty());
            assertTrue(server.requests("POST /api/tracks/sync").get(0).body().contains("\"track_id\":21"));
            waitUntil("the saved list gains the track", () -> tracks.getAdapter().getCount() == 3);
        }
    }

    @Test
    public void pairedRecordingStartsOnBothDevicesAndAcknowledgesTheTrack() throws Exception {
        try (FakeServer server = new FakeServer()) {
            String self = uploader().getDeviceId();
            // A session with this device as both initiator and device_a, and the peer as device_b.
            // start_at is half a second after server_time.
            String session = "{\"id\":7,\"initiator\":\"" + self + "\",\"device_a\":\"" + self
                    + "\",\"device_b\":\"peer-2\",\"status\":\"active\",\"start_at\":1000.0,\"server_time\":999.5}";
            server.on("POST /api/paired-tracks/start", "{\"ok\":true,\"session\":" + session + "}");
            server.on("POST /api/tracks/start", "{\"ok\":true,\"track_id\":31}");
            MainActivity activity = openMap(server);
            activity.findViewById(R.id.btnPairedTrack).performClick();
            waitUntil("session requested", () -> !server.requests("POST /api/paired-tracks/start").isEmpty());
            String start = server.requests("POST /api/paired-tracks/start").get(0).body();
            assertTrue(start, start.contains("\"device_a\":\"" + self + "\"") && start.contains("\"device_b\":\"peer-2\""));
            // Only after the start request is the session also reported as active.
            server.on("GET /api/paired-tracks/active", "{\"session\":" + session + "}");
            waitUntil("toast", () -> activity.getString(R.string.track_paired_started).equals(ShadowToast.getTextOfLatestToast()));

            waitUntil("acknowledged", () -> !server.requests("POST /api/paired-tracks/ack").isEmpty());
            String ack = server.requests("POST /api/paired-tracks/ack").get(0).body();
            assertTrue(ack, ack.contains("\"session_id\":7") && ack.contains("\"track_id\":31"));
            assertTrue(activity.findViewById(R.id.btnTrack).isActivated());

            // Stopping the recording must end the paired session with a cancel that names session
            // 7.
            activity.findViewById(R.id.btnTrack).performClick();
            waitUntil("session ended", () -> !server.requests("POST /api/paired-tracks/cancel").isEmpty());
            assertTrue(server.requests("POST /api/paired-tracks/cancel").get(0).body().contains("\"session_id\":7"));
            // Both the start answer and the active poll carry the session, yet the server must see
            // only one track start.
            assertEquals(1, server.requests("POST /api/tracks/start").size());
        }
    }

    @Test
    public void findsTheNearestHillFromOwnPosition() throws Exception {
        try (FakeServer server = new FakeServer()) {
            server.on("GET /api/elevation/nearest-hill", "{\"ok\":true,\"hill\":{\"lat\":55.747,\"lon\":37.594,"
                    + "\"elevation_m\":168.81,\"dist_m\":452.9,\"prominence_m\":23.51}}");
            MainActivity activity = openMap(server);
            // The own fix sets the search centre. The query must carry that centre with a 5000 m
            // radius.
            TestApp.fix(55.7512, 37.6, 0);
            View hill = activity.findViewById(R.id.btnFindHill);
            hill.performClick();
            waitUntil("hill shown", hill::isActivated);
            // Values are rounded to whole metres: 168.81 → 169, prominence 23.51 → 24, distance
            // 452.9 → 453.
            assertEquals("Высота 169 м / подъём 24 м / 453 м", text(activity, R.id.mapHillStatus));
            assertEquals("lat=55.7512&lon=37.6&radius_m=5000",
                    server.requests("GET /api/elevation/nearest-hill").get(0).query());
            // Three markers: the two devices plus the hill. One polyline comes with the result.
            assertEquals(3, layers(activity, Marker.class).size());
            assertEquals(1, layers(activity, Polyline.class).size());

            // A second press turns the button off and hides the hill status at once.
            hill.performClick();
            assertFalse(hill.isActivated());
            assertEquals(View.GONE, activity.findViewById(R.id.mapHillStatus).getVisibility());
            // An ok:false answer puts the server's error text in the status and leaves the button
            // enabled.
            server.on("GET /api/elevation/nearest-hill", "{\"ok\":false,\"error\":\"no hill\"}");
            hill.performClick();
            waitUntil("error shown", () -> text(activity, R.id.mapHillStatus).equals("Высота не найдена: no hill"));
            assertTrue(hill.isEnabled());
        }
    }

    @Test
    public void elevationHeatmapLoadsAroundOwnPositionFollowsTheRadiusAndReloadsAfterMoving() throws Exception {
        try (FakeServer server = new FakeServer()) {
            server.on("GET /api/elevation/grid", GRID);
            MainActivity activity = openMap(server);
            TestApp.fix(55.75, 37.6, 0);
            activity.findViewById(R.id.btnHeatmap).performClick();
            waitUntil("heatmap", () -> text(activity, R.id.mapHeatmapStatus).startsWith("Δ"));
            assertEquals("Δ -1.5…2.0 м · шаг 1 м · точек: 3", text(activity, R.id.mapHeatmapStatus));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.mapHeatmapLegend).getVisibility());
            assertTrue(layers(activity, ElevationHeatmapLayer.class).get(0).hasData());
            // The basemap tiles must stay the first layer, so the heatmap draws above them.
            assertSame(layers(activity, TileDownloadLayer.class).get(0),
                    ((MapView) activity.findViewById(R.id.mapView)).getLayerManager().getLayers().get(0));
            // The first request pairs radius 100 with step 1.
            assertTrue(server.requests("GET /api/elevation/grid").get(0).query().endsWith("radius_m=100&step_m=1"));

            ((Spinner) activity.findViewById(R.id.mapHeatmapRadius)).setSelection(2);
            waitUntil("wider grid", () -> server.requests("GET /api/elevation/grid").size() == 2);
            assertTrue(server.requests("GET /api/elevation/grid").get(1).query().endsWith("radius_m=200&step_m=3"));

            // Moving 0.001° north, about 111 m, triggers a third request centred on the new fix.
            // Its latitude prints as 55.751.
            TestApp.fix(55.7510, 37.6, 0);
            waitUntil("reload after moving", () -> server.requests("GET /api/elevation/grid").size() == 3);
            assertTrue(server.requests("GET /api/elevation/grid").get(2).query().startsWith("lat=55.751&"));
        }
    }

    @Test
    public void aHeatmapThatArrivesWhileTheMapIsAwayIsThereOnReturn() throws Exception {
        try (FakeServer server = new FakeServer()) {
            // The grid answer is held back 1000 ms, so it arrives after the map tab has been left.
            server.on("GET /api/elevation/grid", GRID).delay("GET /api/elevation/grid", 1000);
            MainActivity activity = openMap(server);
            TestApp.fix(55.75, 37.6, 0);
            activity.findViewById(R.id.btnHeatmap).performClick();
            waitUntil("grid asked", () -> !server.requests("GET /api/elevation/grid").isEmpty());
            TextView status = activity.findViewById(R.id.mapHeatmapStatus);
            TabLayout tabs = activity.findViewById(R.id.tabLayout);
            tabs.getTabAt(1).select();
            // status is the view found before leaving. Its text changing shows the grid was
            // handled while the map was away.
            waitUntil("grid taken while away", () -> status.getText().toString().startsWith("Δ"));
            tabs.getTabAt(0).select();
            // The map view may be rebuilt on return, so the wait rechecks that it exists before
            // reading its layers.
            waitUntil("heatmap on the map", () -> activity.findViewById(R.id.mapView) != null
                    && layers(activity, ElevationHeatmapLayer.class).size() == 1);
            assertTrue(layers(activity, ElevationHeatmapLayer.class).get(0).hasData());
        }
    }
}
