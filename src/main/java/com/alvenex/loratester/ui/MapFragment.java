/*
 * Shows a map screen that plots telemetry devices, live and saved GPS tracks, a nearest-hill
 * result and an elevation heatmap over downloaded tiles, and lets the user switch basemap and
 * center the camera. Server calls run on one background executor, and their results are posted to
 * the UI thread. There, checks on isAdded, mapResumed or isMapReady drop replies that arrive too
 * late to draw. A poll helper drives refreshDevices; each device update also refreshes status
 * text, connection icons, RX quality, TX–RX distance and heatmap GPS-follow. The camera is kept in
 * static MapSessionState across view recreation, and fits wait until the map view has a measured
 * size.
 */
package com.alvenex.loratester.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.alvenex.loratester.CommandPoller;
import com.alvenex.loratester.LoraApp;
import com.alvenex.loratester.PeerDevices;
import com.alvenex.loratester.PeerStatsCache;
import com.alvenex.loratester.R;
import com.alvenex.loratester.TelemetryUploader;
import com.alvenex.loratester.api.DeviceInfo;
import com.alvenex.loratester.api.NearestHillResult;
import com.alvenex.loratester.api.TrackDetail;
import com.alvenex.loratester.api.TrackInfo;
import com.alvenex.loratester.location.GeoUtils;
import com.alvenex.loratester.map.EsriWorldImagery;
import com.alvenex.loratester.model.RadioSnapshot;
import com.alvenex.loratester.net.NetworkMonitor;
import com.alvenex.loratester.track.TrackRecorder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.map.layer.download.tilesource.OpenStreetMapMapnik;
import org.mapsforge.map.layer.download.tilesource.TileSource;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.model.IMapViewPosition;

public class MapFragment extends Fragment {

    /**
     * Tile edge in pixels: it fixes the display model's tile size, sizes the tile cache and is the
     * 256 in applyFitBounds' zoom formula.
     */
    private static final int TILE_SIZE_PX = 256;
    /**
     * Two coordinates count as the same place when both latitude and longitude differ by less than
     * this many degrees; used to skip duplicate live-track points and needless marker moves.
     */
    private static final double POSITION_EPS = 1e-4;
    /**
     * Delay before the next device poll, rescheduled at the end of each refreshDevices attempt
     * whether it succeeded or failed.
     */
    private static final long DEVICE_POLL_MS = 5000;
    /**
     * A pushed peer snapshot older than this many milliseconds no longer counts as LoRa link data:
     * one taken 90 000 ms ago still counts, one taken 130 000 ms ago does not.
     */
    private static final long LORA_STATS_FRESH_MS = 120_000;
    /**
     * Search radius in metres sent with each nearest-hill request around the user's own position.
     */
    private static final int HILL_SEARCH_RADIUS_M = 5000;

    private static final int ARGB_TX = 0xFFE94560;
    private static final int ARGB_RX = 0xFF4FC3F7;
    private static final int ARGB_TRACK = 0xFF00FF88;
    private static final int ARGB_HILL = 0xFFFFC107;

    private MapView mapView;
    private View mapToolDrawer;
    private MaterialButtonToggleGroup mapCenterMode;
    private TextView mapStatus;
    private TextView mapDistance;
    private TextView mapRxQuality;
    private TextView mapTrackStatus;
    private ImageView iconServer;
    private ImageView iconLora;
    private TextView trackStatus;
    private ImageButton btnTrack;
    private ImageButton btnPairedTrack;
    private ImageButton btnFindHill;
    private ImageButton btnToolCenter;
    private ImageButton btnToolMore;
    private TextView mapHillStatus;
    private Spinner mapBasemap;
    private Spinner trackSpinner;
    private Spinner mapHeatmapRadius;
    private ImageButton btnHeatmap;
    private TextView mapHeatmapStatus;
    private View mapHeatmapLegend;
    private ElevationHeatmapLayer heatmapLayer;
    private boolean heatmapActive;
    /**
     * Current heatmap radius in metres; the default 100 matches option index 1, which
     * setupHeatmapUi selects when the spinner is built.
     */
    private int heatmapRadiusM = 100;
    /**
     * Spinner positions map one-to-one onto these radii, and heatmapStepForRadius turns each into
     * a grid step.
     */
    private static final int[] HEATMAP_RADIUS_OPTIONS = { 50, 100, 200, 500 };
    /**
     * The one deferred camera fit waiting for layout, if any; a newer fit cancels it and
     * onDestroyView removes it from the map view's queue.
     */
    private Runnable pendingFitRunnable;

    /**
     * Runs every server request one after another on one thread, so a slow call delays the next
     * poll, track load or heatmap request; it outlives view recreation and is shut down only in
     * onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private FragmentPollHelper pollHelper;
    /**
     * Formats each saved track's start time for the spinner labels in the device's locale.
     */
    private final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

    private TileDownloadLayer downloadLayer;
    private TileCache tileCache;
    private Marker liveTrackMarker;
    private Polyline liveTrackPolyline;

    /**
     * Every marker and segment of the saved track currently shown, kept so clearTrackLayers can
     * remove them all before another track is drawn.
     */
    private final List<Layer> trackLayers = new ArrayList<>();
    /**
     * Points of the recording in progress as drawn; the live polyline is rebuilt from this list on
     * each new point.
     */
    private final List<LatLong> liveTrackPoints = new ArrayList<>();
    /**
     * Set while the track spinner's adapter and selection are replaced, so the resulting selection
     * callback does not load a track.
     */
    private boolean suppressTrackSpinner;

    /**
     * Tracks listed in the spinner; spinner position p shows savedTracks.get(p - 1), because
     * position 0 is the hint row.
     */
    private List<TrackInfo> savedTracks = new ArrayList<>();
    private TelemetryUploader uploader;
    private TrackRecorder trackRecorder;
    private CommandPoller commandPoller;
    private NetworkMonitor networkMonitor;
    private PeerStatsCache peerStatsCache;
    /**
     * Assumed online until onViewCreated reads the monitor; the network listener then keeps it
     * current.
     */
    private boolean networkOnline = true;
    /**
     * Last device list received from the server; centering, the self-position lookup, distance and
     * RX quality read it between polls.
     */
    private List<DeviceInfo> lastDevices = new ArrayList<>();
    /**
     * Result of the latest device poll, kept across view recreation so the icons start from the
     * last known state.
     */
    private boolean serverConnected;

    /**
     * True between onResume and onPause; background results check it before touching the map.
     */
    private boolean mapResumed;
    /**
     * Set at the end of setupMapView and cleared in onDestroyView; isMapReady and saveCameraState
     * require it.
     */
    private boolean mapInitialized;
    /**
     * True from touch-down to touch-up or cancel; invalidations requested during a gesture are
     * skipped.
     */
    private boolean mapGestureActive;
    /**
     * Set while the center-mode group is cleared in code, so its listener ignores the change
     * events that clearing fires.
     */
    private boolean suppressCenterToggle;

    private NetworkMonitor.Listener networkListener;
    private float touchDownX;
    private float touchDownY;
    private static final float USER_PAN_THRESHOLD_PX = 12f;

    /**
     * Static fields outlive the fragment and its views for the life of the process: the camera
     * center and zoom saved here are restored by setupMapView, and initialFitDone, once set, is
     * never cleared, so the automatic fit to devices happens once.
     */
    private static final class MapSessionState {
        static boolean initialFitDone;
        static byte savedZoom = 12;
        static LatLong savedCenter;
    }
    /**
     * After the user moves more than HEATMAP_GPS_FOLLOW_M metres from the last loaded grid center,
     * the reload waits this long; another qualifying move in that window restarts the wait.
     */
    private static final long HEATMAP_GPS_DEBOUNCE_MS = 2_000;
    private static final int HEATMAP_GPS_FOLLOW_M = 50;

    /**
     * One marker per device_id, reused across polls; updateMap removes entries whose ids are
     * missing from the latest list.
     */
    private final Map<String, Marker> deviceMarkers = new HashMap<>();
    /**
     * Set once the user drags the map past USER_PAN_THRESHOLD_PX; it then blocks unforced fits,
     * and only centerOnBoth clears it.
     */
    private boolean userMovedMap;

    private Bitmap bitmapTx;
    private Bitmap bitmapRx;
    private Bitmap bitmapTrackPoint;
    private Bitmap bitmapHill;

    /**
     * True while a hill result is shown, so the hill button switches between searching and
     * clearing.
     */
    private boolean hillActive;
    private Marker hillMarker;
    private Polyline hillPathLine;

    /**
     * Compared by identity with the tile source singletons to tell whether a basemap switch is
     * needed.
     */
    private TileSource currentTileSource = OpenStreetMapMapnik.INSTANCE;
    /**
     * Set while setupBasemapUi installs the adapter, so the initial selection does not switch
     * tiles.
     */
    private boolean suppressBasemapSpinner;
    private boolean suppressHeatmapSpinner;
    /**
     * NaN until a heatmap grid has loaded, then the center of that grid, which GPS-follow measures
     * movement from; turning the heatmap off resets it to NaN.
     */
    private double lastHeatmapLat = Double.NaN;
    private double lastHeatmapLon = Double.NaN;
    /**
     * The debounced heatmap reload posted on the root view, or null when none is waiting.
     */
    private Runnable heatmapReloadRunnable;

    /**
     * Pulls the shared services from the application object; the cast requires the application to
     * be a LoraApp, and these references are never cleared, so they persist across view
     * recreation.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        LoraApp app = (LoraApp) context.getApplicationContext();
        uploader = app.getTelemetryUploader();
        trackRecorder = app.getTrackRecorder();
        commandPoller = app.getCommandPoller();
        networkMonitor = app.getNetworkMonitor();
        peerStatsCache = app.getPeerStatsCache();
    }

    /**
     * Inflates the map layout; all view lookups and map setup happen in onViewCreated.
     */
    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    /**
     * Binds views and wires listeners. The poll helper is built before anything that consults
     * isMapReady, and networkOnline is read before the listener is added so the first change event
     * compares against a real previous value.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mapView = view.findViewById(R.id.mapView);
        mapStatus = view.findViewById(R.id.mapStatus);
        mapDistance = view.findViewById(R.id.mapDistance);
        mapRxQuality = view.findViewById(R.id.mapRxQuality);
        mapTrackStatus = view.findViewById(R.id.mapTrackStatus);
        mapHillStatus = view.findViewById(R.id.mapHillStatus);
        iconServer = view.findViewById(R.id.iconServer);
        iconLora = view.findViewById(R.id.iconLora);
        trackStatus = view.findViewById(R.id.trackStatus);
        btnTrack = view.findViewById(R.id.btnTrack);
        btnPairedTrack = view.findViewById(R.id.btnPairedTrack);
        btnFindHill = view.findViewById(R.id.btnFindHill);
        btnHeatmap = view.findViewById(R.id.btnHeatmap);
        btnToolCenter = view.findViewById(R.id.btnToolCenter);
        btnToolMore = view.findViewById(R.id.btnToolMore);
        mapToolDrawer = view.findViewById(R.id.mapToolDrawer);
        mapCenterMode = view.findViewById(R.id.mapCenterMode);
        mapHeatmapRadius = view.findViewById(R.id.mapHeatmapRadius);
        mapBasemap = view.findViewById(R.id.mapBasemap);
        mapHeatmapStatus = view.findViewById(R.id.mapHeatmapStatus);
        mapHeatmapLegend = view.findViewById(R.id.mapHeatmapLegend);
        trackSpinner = view.findViewById(R.id.trackSpinner);

        // Each poll tick runs refreshDevices; polling itself starts in onResume.
        pollHelper = new FragmentPollHelper(this, this::refreshDevices);

        setupToolRail();
        setupCenterModeToggle();
        if (btnFindHill != null) {
            btnFindHill.setOnClickListener(v -> toggleHill());
        }
        setupHeatmapUi();
        setupBasemapUi();
        // Paints the icons from state kept across view recreation before the first poll of this
        // view returns.
        updateConnectionIcons(lastDevices, serverConnected);

        networkOnline = networkMonitor != null && networkMonitor.isOnline();
        // UI updates go through runOnUiThread, so the listener works from any calling thread;
        // wasOnline keeps the previous value so the toasts fire only on a transition.
        networkListener = online -> {
            boolean wasOnline = networkOnline;
            networkOnline = online;
            if (isAdded() && mapStatus != null) {
                requireActivity().runOnUiThread(() -> {
                    updateNetworkStatusLine();
                    updateTrackStatusUi();
                });
            }
            if (isAdded() && trackRecorder != null && trackRecorder.isRecording()) {
                int pending = trackRecorder.getPendingFlushCount();
                // While recording, a drop to offline warns with the count of points still waiting
                // to be flushed, and a return online with points pending announces that count.
                if (!online && wasOnline) {
                    requireActivity().runOnUiThread(() ->
                            Toast.makeText(requireContext(), getString(R.string.track_offline_toast, pending), Toast.LENGTH_LONG).show());
                } else if (online && !wasOnline && pending > 0) {
                    requireActivity().runOnUiThread(() ->
                            Toast.makeText(requireContext(), getString(R.string.track_online_toast, pending), Toast.LENGTH_SHORT).show());
                }
            }
        };
        if (networkMonitor != null) {
            networkMonitor.addListener(networkListener);
        }

        // Builds the tile layer and restores the camera; live points from the recorder listener
        // wired below are drawn only after this sets mapInitialized.
        setupMapView();

        btnTrack.setOnClickListener(v -> toggleTracking());
        if (btnPairedTrack != null) {
            btnPairedTrack.setOnClickListener(v -> startPairedTracking());
        }
        setupTrackRecorderListener();

        setupTrackSpinnerListener();
    }

    /**
     * The center button opens the drawer and focuses the center-mode group; the more button
     * toggles the drawer, opening it when the drawer view is absent or not visible.
     */
    private void setupToolRail() {
        if (btnToolCenter != null) {
            btnToolCenter.setOnClickListener(v -> {
                setMapDrawerOpen(true);
                if (mapCenterMode != null) {
                    mapCenterMode.requestFocus();
                }
            });
        }
        if (btnToolMore != null) {
            btnToolMore.setOnClickListener(v -> setMapDrawerOpen(mapToolDrawer == null || mapToolDrawer.getVisibility() != View.VISIBLE));
        }
    }

    /**
     * The more button's activated state mirrors whether the drawer is open.
     */
    private void setMapDrawerOpen(boolean open) {
        if (mapToolDrawer != null) {
            mapToolDrawer.setVisibility(open ? View.VISIBLE : View.GONE);
        }
        if (btnToolMore != null) {
            btnToolMore.setActivated(open);
        }
    }

    /**
     * Reacts only to check events; unchecks and programmatic clears are ignored. When the chosen
     * target has no position, a toast is shown and the selection is cleared so no button stays
     * checked for a centering that did not happen.
     */
    private void setupCenterModeToggle() {
        if (mapCenterMode == null) {
            return;
        }
        mapCenterMode.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            if (suppressCenterToggle || !isChecked) {
                return;
            }
            boolean ok;
            if (checkedId == R.id.centerMe) {
                ok = centerOnSelf();
            } else if (checkedId == R.id.centerTx) {
                ok = centerOnRole("TX");
            } else if (checkedId == R.id.centerRx) {
                ok = centerOnRole("RX");
            } else if (checkedId == R.id.centerBoth) {
                ok = centerOnBoth();
            } else {
                // An unknown button id counts as success and leaves the selection as it is.
                ok = true;
            }
            if (!ok) {
                Toast.makeText(requireContext(), R.string.map_center_unavailable, Toast.LENGTH_SHORT).show();
                clearCenterModeSelection();
            }
        });
    }

    private void clearCenterModeSelection() {
        if (mapCenterMode == null) {
            return;
        }
        suppressCenterToggle = true;
        mapCenterMode.clearChecked();
        suppressCenterToggle = false;
    }

    /**
     * Position 0 is the hint row and is ignored, as are positions beyond savedTracks; any other
     * selection loads that track from the server.
     */
    private void setupTrackSpinnerListener() {
        trackSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                if (suppressTrackSpinner || pos <= 0 || pos - 1 >= savedTracks.size()) {
                    return;
                }
                TrackInfo info = savedTracks.get(pos - 1);
                showTrack(info.id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Configures touch tracking, the tile cache, the first download layer and the starting camera,
     * then creates the marker dots. mapInitialized is set last, so isMapReady stays false until
     * every piece exists.
     */
    private void setupMapView() {
        mapView.setClickable(true);
        mapView.getMapScaleBar().setVisible(false);
        mapView.setBuiltInZoomControls(false);
        // The listener only observes: returning false lets the map view still handle the gesture
        // itself.
        mapView.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                mapGestureActive = true;
                touchDownX = event.getX();
                touchDownY = event.getY();
                // Stops parent views from taking the gesture over while the finger is on the map;
                // released again on up or cancel.
                v.getParent().requestDisallowInterceptTouchEvent(true);
            } else if (action == MotionEvent.ACTION_MOVE) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                float dx = event.getX() - touchDownX;
                float dy = event.getY() - touchDownY;
                // Squared distances avoid a square root: a move of 9 px by 9 px gives 162, above
                // 12² = 144, so it counts as a user pan.
                if (dx * dx + dy * dy > USER_PAN_THRESHOLD_PX * USER_PAN_THRESHOLD_PX) {
                    userMovedMap = true;
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                v.getParent().requestDisallowInterceptTouchEvent(false);
                mapGestureActive = false;
                // Once the user has panned, each release stores the camera; the redraw then
                // catches up on invalidations skipped during the gesture.
                if (userMovedMap) {
                    saveCameraState();
                }
                requestMapInvalidate();
            }
            return false;
        });
        mapView.getModel().displayModel.setFixedTileSize(TILE_SIZE_PX);
        // The named cache is sized by AndroidUtil from the tile size, a screen ratio of 2.5 and
        // the frame buffer's overdraw factor, and every download layer this fragment creates,
        // including those from switchBasemap, uses it.
        tileCache = AndroidUtil.createTileCache(
                requireContext(),
                "loratester-tiles",
                TILE_SIZE_PX,
                2.5f,
                mapView.getModel().frameBufferModel.getOverdrawFactor()
        );

        // The tile source gets an identifying user agent before its first download request;
        // switchBasemap sets it again when switching back.
        OpenStreetMapMapnik.INSTANCE.setUserAgent("LoraTester/1.0");
        currentTileSource = OpenStreetMapMapnik.INSTANCE;
        downloadLayer = new TileDownloadLayer(
                tileCache,
                mapView.getModel().mapViewPosition,
                currentTileSource,
                AndroidGraphicFactory.INSTANCE
        );
        mapView.getLayerManager().getLayers().add(downloadLayer);
        // Zoom limits follow the tile source, so they are reset whenever the source changes.
        mapView.setZoomLevelMin(currentTileSource.getZoomLevelMin());
        mapView.setZoomLevelMax(currentTileSource.getZoomLevelMax());

        // The layer is started once here and then paused and resumed with the fragment in onPause
        // and onResume.
        downloadLayer.start();

        IMapViewPosition position = mapView.getModel().mapViewPosition;
        // Reuses the camera saved by an earlier view in this process; otherwise only the zoom is
        // set and the center stays at the map model's default until a fit or centering moves it.
        if (MapSessionState.savedCenter != null) {
            position.setCenter(MapSessionState.savedCenter);
            position.setZoomLevel(MapSessionState.savedZoom);
        } else {
            position.setZoomLevel((byte) 12);
        }

        // The dots are built for this view and released in onDestroyView; the second argument of
        // each dot call is its size.
        bitmapTx = MapsforgeBitmaps.dot(ARGB_TX, 20);
        bitmapRx = MapsforgeBitmaps.dot(ARGB_RX, 20);
        bitmapTrackPoint = MapsforgeBitmaps.dot(ARGB_TRACK, 12);
        bitmapHill = MapsforgeBitmaps.dot(ARGB_HILL, 22);
        mapInitialized = true;
    }

    /**
     * Marks the map as resumed before any work starts, so the first poll and the track list load
     * pass their mapResumed checks; the recorder listener is registered again when a view exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapResumed = true;
        if (downloadLayer != null) {
            downloadLayer.onResume();
        }
        if (pollHelper != null) {
            pollHelper.start(0);
        }
        if (trackRecorder != null && btnTrack != null) {
            setupTrackRecorderListener();
        }
        loadTrackList();
    }

    /**
     * mapResumed is cleared first so results still in flight are dropped; the camera is saved for
     * the next view, then polling and tile downloads stop.
     */
    @Override
    public void onPause() {
        mapResumed = false;
        saveCameraState();
        if (pollHelper != null) {
            pollHelper.stop();
        }
        if (downloadLayer != null) {
            downloadLayer.onPause();
        }
        super.onPause();
    }

    /**
     * Tears down in dependency order: the pending fit and polling stop, listeners are detached,
     * the overlays are removed while the map view still exists, the download layer and map view
     * are destroyed, and view references are set to null so later null checks see the view is
     * gone.
     */
    @Override
    public void onDestroyView() {
        mapResumed = false;
        mapInitialized = false;
        cancelPendingFit();
        if (pollHelper != null) {
            pollHelper.stop();
        }
        if (networkMonitor != null && networkListener != null) {
            networkMonitor.removeListener(networkListener);
        }
        networkListener = null;
        if (trackRecorder != null) {
            trackRecorder.setListener(null);
        }
        removeAllDeviceMarkers();
        clearTrackLayers();
        clearLiveTrackLayers();
        clearHillLayers();
        removeHeatmapLayer();
        cancelHeatmapReload();
        // The markers were only taken off the map above; the map entries are dropped here.
        deviceMarkers.clear();
        if (downloadLayer != null) {
            downloadLayer.onDestroy();
            downloadLayer = null;
        }
        if (mapView != null) {
            mapView.destroy();
        }
        mapView = null;
        tileCache = null;
        bitmapTx = null;
        bitmapRx = null;
        bitmapTrackPoint = null;
        bitmapHill = null;
        iconServer = null;
        iconLora = null;
        btnFindHill = null;
        btnHeatmap = null;
        btnToolCenter = null;
        btnToolMore = null;
        mapToolDrawer = null;
        mapCenterMode = null;
        mapHeatmapRadius = null;
        mapHeatmapStatus = null;
        mapHeatmapLegend = null;
        mapHillStatus = null;
        heatmapLayer = null;
        heatmapActive = false;
        mapStatus = null;
        mapDistance = null;
        mapRxQuality = null;
        mapTrackStatus = null;
        trackStatus = null;
        btnTrack = null;
        btnPairedTrack = null;
        trackSpinner = null;
        pollHelper = null;
        super.onDestroyView();
    }

    /**
     * shutdownNow interrupts the running request and discards queued ones; it sits here rather
     * than in onDestroyView because the same executor serves every view this fragment creates.
     */
    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Rewrites only the part after the last " · ": text "A · B · X" becomes "A · B · " plus the
     * current online or offline label. Text without a separator, such as an error message, is left
     * unchanged.
     */
    private void updateNetworkStatusLine() {
        if (mapStatus == null) {
            return;
        }
        CharSequence current = mapStatus.getText();
        String net = networkStatusSuffix();
        if (current != null && current.toString().contains(" · ")) {
            int idx = current.toString().lastIndexOf(" · ");
            mapStatus.setText(current.subSequence(0, idx) + " · " + net);
        }
    }

    private String networkStatusSuffix() {
        return getString(networkOnline ? R.string.map_network_online : R.string.map_network_offline);
    }

    /**
     * The listener is set again on each resume and cleared in onDestroyView; every callback
     * returns early once the fragment is detached.
     */
    private void setupTrackRecorderListener() {
        trackRecorder.setListener(new TrackRecorder.Listener() {
            @Override
            public void onStateChanged(boolean recording, int pointCount, long trackId) {
                if (!isAdded() || btnTrack == null) {
                    return;
                }
                btnTrack.setActivated(recording);
                btnTrack.setContentDescription(getString(recording ? R.string.track_stop : R.string.track_start));
                updateTrackStatusUi();
                // A recording that has just begun, with at most one point, clears the previous
                // live line; stopping also clears it and, when a saved track id above 0 comes
                // back, reloads the list so the new track appears.
                if (recording && pointCount <= 1) {
                    clearLiveTrackLayers();
                }
                if (!recording) {
                    clearLiveTrackLayers();
                    if (trackId > 0) {
                        loadTrackList();
                    }
                }
            }

            @Override
            public void onPointRecorded(double lat, double lon) {
                if (!isAdded() || !mapResumed) {
                    return;
                }
                // The callback moves to the UI thread; a point that arrives while the map is not
                // ready is dropped and never joins the live line.
                requireActivity().runOnUiThread(() ->
                        runWhenMapReady(() -> appendLiveTrackPoint(lat, lon)));
            }

            @Override
            public void onError(String message) {
                if (!isAdded()) {
                    return;
                }
                if (trackStatus != null) {
                    trackStatus.setText(getString(R.string.track_error, message));
                }
                Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSyncComplete(long trackId, int pointCount) {
                if (!isAdded()) {
                    return;
                }
                Toast.makeText(requireContext(), getString(R.string.track_sync_done, trackId, pointCount),
                        Toast.LENGTH_LONG).show();
                loadTrackList();
            }
        });
    }

    /**
     * Invalid coordinates and points within POSITION_EPS of the previous point are skipped. The
     * polyline and marker are created on the first point and updated afterwards, so the live track
     * keeps one line layer and one marker however long it grows.
     */
    private void appendLiveTrackPoint(double lat, double lon) {
        if (!isMapReady() || !GeoUtils.isValidCoordinate(lat, lon)) {
            return;
        }
        LatLong pos = new LatLong(lat, lon);
        if (!liveTrackPoints.isEmpty()) {
            LatLong last = liveTrackPoints.get(liveTrackPoints.size() - 1);
            if (samePosition(last, pos)) {
                return;
            }
        }
        liveTrackPoints.add(pos);
        if (liveTrackPolyline == null) {
            liveTrackPolyline = new Polyline(MapsforgeBitmaps.linePaint(Color.GREEN, 4f), AndroidGraphicFactory.INSTANCE);
            mapView.getLayerManager().getLayers().add(liveTrackPolyline);
        }
        // The polyline's list is replaced with all stored points rather than appended to.
        liveTrackPolyline.getLatLongs().clear();
        liveTrackPolyline.getLatLongs().addAll(liveTrackPoints);
        if (liveTrackMarker == null) {
            liveTrackMarker = new Marker(pos, bitmapTrackPoint, 0, 0);
            mapView.getLayerManager().getLayers().add(liveTrackMarker);
        } else {
            liveTrackMarker.setLatLong(pos);
        }
        requestMapInvalidate();
    }

    /**
     * Skipped while a finger is on the map; the touch listener redraws on release.
     */
    private void requestMapInvalidate() {
        if (!isMapReady() || mapGestureActive) {
            return;
        }
        mapView.invalidate();
    }

    /** Redraws the map after the next layout pass, unless a gesture is active. */
    private void requestMapInvalidateAfterLayout() {
        // Posting defers the redraw until after the camera changes made just before have been laid
        // out.
        if (!isMapReady()) {
            return;
        }
        mapView.post(() -> {
            if (mapGestureActive) {
                return;
            }
            mapView.invalidate();
        });
    }

    /**
     * Works without a map view: the point list and references are cleared either way, and layers
     * are removed only while the map still exists.
     */
    private void clearLiveTrackLayers() {
        liveTrackPoints.clear();
        if (mapView != null) {
            if (liveTrackPolyline != null) {
                mapView.getLayerManager().getLayers().remove(liveTrackPolyline);
            }
            if (liveTrackMarker != null) {
                mapView.getLayerManager().getLayers().remove(liveTrackMarker);
            }
        }
        liveTrackPolyline = null;
        liveTrackMarker = null;
    }

    /**
     * When not recording, the text is cleared and the map badge hidden. While recording, the
     * offline form with its pending count is used only when the network is down and points are
     * waiting; offline with 0 pending still shows the online form.
     */
    private void updateTrackStatusUi() {
        if (trackRecorder == null) {
            return;
        }
        if (!trackRecorder.isRecording()) {
            if (trackStatus != null) {
                trackStatus.setText("");
            }
            if (mapTrackStatus != null) {
                mapTrackStatus.setVisibility(View.GONE);
            }
            return;
        }
        int total = trackRecorder.getPointCount();
        int pending = trackRecorder.getPendingFlushCount();
        CharSequence line;
        if (!networkOnline && pending > 0) {
            line = getString(R.string.track_status_offline, total, pending);
        } else {
            line = getString(R.string.track_status_online, total);
        }
        if (trackStatus != null) {
            trackStatus.setText(line);
        }
        if (mapTrackStatus != null) {
            mapTrackStatus.setVisibility(View.VISIBLE);
            if (!networkOnline && pending > 0) {
                mapTrackStatus.setText(getString(R.string.map_track_status_offline, total, pending));
            } else {
                mapTrackStatus.setText(getString(R.string.map_track_status_online, total));
            }
        }
    }

    /**
     * Three outcomes: stop an active recording; otherwise, if an earlier track still awaits
     * upload, retry that sync instead of starting; otherwise start a new recording.
     */
    private void toggleTracking() {
        if (trackRecorder.isRecording()) {
            trackRecorder.stop();
        } else if (trackRecorder.hasPendingSync()) {
            trackRecorder.retryPendingSync();
            Toast.makeText(requireContext(), R.string.track_sync_pending, Toast.LENGTH_SHORT).show();
        } else {
            trackRecorder.start();
        }
    }

    /**
     * Checks the server's device list first and starts a paired track only if both this device and
     * its peer are online; any failure, including a network error, shows the same
     * needs-two-devices toast.
     */
    private void startPairedTracking() {
        if (commandPoller == null || uploader == null || !isAdded()) {
            return;
        }
        executor.execute(() -> {
            try {
                List<DeviceInfo> devices = uploader.getServerApi().getDevices();
                PeerDevices.Result peer = PeerDevices.resolve(devices, uploader.getDeviceId());
                if (!peer.bothOnline()) {
                    requireActivity().runOnUiThread(() ->
                            Toast.makeText(requireContext(), R.string.track_paired_need_two, Toast.LENGTH_SHORT).show());
                    return;
                }
                commandPoller.startPairedTrack(
                        () -> {
                            if (isAdded()) {
                                Toast.makeText(requireContext(), R.string.track_paired_started, Toast.LENGTH_SHORT).show();
                            }
                        },
                        msg -> {
                            if (isAdded()) {
                                Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
                            }
                        });
            } catch (Exception e) {
                if (isAdded()) {
                    requireActivity().runOnUiThread(() ->
                            Toast.makeText(requireContext(), R.string.track_paired_need_two, Toast.LENGTH_SHORT).show());
                }
            }
        });
    }

    /**
     * The device id is read on the UI thread before the job is queued. A failed request leaves the
     * existing spinner entries in place, and a result arriving after pause is dropped.
     */
    private void loadTrackList() {
        if (uploader == null || !mapResumed) {
            return;
        }
        String deviceId = uploader.getDeviceId();
        executor.execute(() -> {
            try {
                List<TrackInfo> tracks = uploader.getServerApi().listTracks(deviceId);
                if (!isAdded() || !mapResumed) {
                    return;
                }
                requireActivity().runOnUiThread(() -> {
                    if (mapResumed) {
                        updateTrackSpinner(tracks);
                    }
                });
            } catch (Exception e) {
                // keep previous spinner
            }
        });
    }

    /**
     * Builds labels such as "#7 <start time> (42 pts)" after a hint row, and with no tracks the
     * hint row becomes the no-tracks text. started_at is multiplied by 1000 before becoming a
     * Date, so it is taken as seconds.
     */
    private void updateTrackSpinner(List<TrackInfo> tracks) {
        if (trackSpinner == null) {
            return;
        }
        savedTracks = tracks != null ? tracks : new ArrayList<>();
        List<String> labels = new ArrayList<>();
        labels.add(getString(R.string.track_spinner_hint));
        for (TrackInfo t : savedTracks) {
            String start = timeFormat.format(new Date((long) (t.started_at * 1000)));
            labels.add("#" + t.id + " " + start + " (" + t.point_count + " pts)");
        }
        if (savedTracks.isEmpty()) {
            labels.set(0, getString(R.string.track_none));
        }
        // Resetting to position 0 must not load a track, so the listener is muted around the
        // adapter swap.
        suppressTrackSpinner = true;
        trackSpinner.setAdapter(new ArrayAdapter<>(
                requireContext(),
                android.R.layout.simple_spinner_dropdown_item,
                labels
        ));
        trackSpinner.setSelection(0, false);
        suppressTrackSpinner = false;
    }

    /**
     * Fetches the full track in the background and draws it only if the map is still ready; on
     * failure the error goes to the status line.
     */
    private void showTrack(long trackId) {
        executor.execute(() -> {
            try {
                TrackDetail detail = uploader.getServerApi().getTrack(trackId);
                if (!isAdded()) {
                    return;
                }
                requireActivity().runOnUiThread(() ->
                        runWhenMapReady(() -> drawTrack(detail)));
            } catch (Exception e) {
                if (isAdded() && mapStatus != null) {
                    requireActivity().runOnUiThread(() ->
                            mapStatus.setText(getString(R.string.track_error, e.getMessage())));
                }
            }
        });
    }

    /**
     * Replaces any shown track. Each point gets its own dot and each neighbouring pair a separate
     * two-point segment, so every segment can carry its own colour; the camera is then fitted to
     * all points even if the user panned, and a single point gets zoom 14.
     */
    private void drawTrack(TrackDetail detail) {
        if (!isMapReady() || detail.points == null || detail.points.isEmpty()) {
            return;
        }
        clearTrackLayers();
        List<LatLong> boundsPoints = new ArrayList<>();
        boolean colorByQuality = isRxTrack(detail);
        int defaultColor = colorByQuality ? ARGB_RX : ARGB_TRACK;
        for (int i = 0; i < detail.points.size(); i++) {
            TrackDetail.TrackPoint p = detail.points.get(i);
            LatLong latLong = new LatLong(p.lat, p.lon);
            boundsPoints.add(latLong);
            int pointColor = trackPointColor(p.meta, colorByQuality, defaultColor);
            Marker marker = new Marker(latLong, MapsforgeBitmaps.dot(pointColor, 12), 0, 0);
            addTrackLayer(marker);
            if (i > 0) {
                TrackDetail.TrackPoint prev = detail.points.get(i - 1);
                Double qa = rxQualityFromMeta(prev.meta);
                Double qb = rxQualityFromMeta(p.meta);
                // A segment's quality is the mean of its endpoints or whichever one is known: 30
                // and 50 give 40, which qualityArgb maps to 0xFFFF8C00; only 90 known gives 90;
                // neither known uses the default colour.
                Double q = qa != null && qb != null ? Double.valueOf((qa + qb) / 2.0) : (qa != null ? qa : qb);
                int segColor = colorByQuality && q != null ? qualityArgb(q) : defaultColor;
                Polyline segment = new Polyline(MapsforgeBitmaps.linePaint(segColor, 4f), AndroidGraphicFactory.INSTANCE);
                segment.getLatLongs().add(new LatLong(prev.lat, prev.lon));
                segment.getLatLongs().add(latLong);
                addTrackLayer(segment);
            }
        }
        fitBoundsOnce(boundsPoints, detail.points.size() == 1, true);
    }

    /**
     * A track counts as RX if any point's role, or the role parsed from its meta, is RX; only RX
     * tracks are coloured by signal quality.
     */
    private static boolean isRxTrack(TrackDetail detail) {
        if (detail.points == null) {
            return false;
        }
        for (TrackDetail.TrackPoint p : detail.points) {
            if ("RX".equals(p.role)) {
                return true;
            }
            RadioSnapshot snap = RadioSnapshot.fromMeta(p.meta, null, null);
            if ("RX".equals(snap.role)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null or blank meta gives null, as does meta from which RadioSnapshot yields no quality.
     */
    @Nullable
    private static Double rxQualityFromMeta(@Nullable String meta) {
        if (meta == null || meta.isBlank()) {
            return null;
        }
        RadioSnapshot snap = RadioSnapshot.fromMeta(meta, null, null);
        return snap.rxQualityPercent;
    }

    /** Red → orange → yellow → green by RX signal quality 0–100%. */
    private static int qualityArgb(double pct) {
        // Input is clamped to 0–100 and blue is always 0. Examples: 20 gives t = 0.5 and g = 70,
        // so 0xFFFF4600; 60 gives t ≈ 0.444 and g = 191, so 0xFFFFBF00; 92.5 gives r = 128 and g =
        // 255, so 0xFF80FF00; 150 is clamped to 100, giving 0xFF00FF00.
        double p = Math.max(0, Math.min(100, pct));
        int r;
        int g;
        if (p < 40) {
            double t = p / 40.0;
            r = 255;
            g = (int) Math.round(140 * t);
        } else if (p < 85) {
            double t = (p - 40) / 45.0;
            r = 255;
            g = (int) Math.round(140 + 115 * t);
        } else {
            double t = (p - 85) / 15.0;
            r = (int) Math.round(255 * (1 - t));
            g = 255;
        }
        return 0xFF000000 | (r << 16) | (g << 8);
    }

    /**
     * Quality colours apply only to RX tracks; otherwise, or when a point has no quality, the
     * fallback colour is used.
     */
    private static int trackPointColor(@Nullable String meta, boolean colorByQuality, int fallback) {
        if (!colorByQuality) {
            return fallback;
        }
        Double q = rxQualityFromMeta(meta);
        return q != null ? qualityArgb(q) : fallback;
    }

    /**
     * Every saved-track layer goes through here so it is recorded in trackLayers for later
     * removal.
     */
    private void addTrackLayer(Layer layer) {
        mapView.getLayerManager().getLayers().add(layer);
        trackLayers.add(layer);
    }

    private void clearTrackLayers() {
        for (Layer layer : trackLayers) {
            mapView.getLayerManager().getLayers().remove(layer);
        }
        trackLayers.clear();
    }

    /**
     * Takes the markers off the map but leaves deviceMarkers populated; onDestroyView clears the
     * map right after.
     */
    private void removeAllDeviceMarkers() {
        if (mapView == null) {
            return;
        }
        for (Marker marker : deviceMarkers.values()) {
            mapView.getLayerManager().getLayers().remove(marker);
        }
    }

    /**
     * Any role other than RX, including null, gets the TX dot; the dot is chosen when a marker is
     * created.
     */
    private Bitmap roleBitmap(String role) {
        return "RX".equals(role) ? bitmapRx : bitmapTx;
    }

    /**
     * Example: latitudes 55.75000 and 55.75005 differ by 0.00005, under 0.0001, so with equal
     * longitudes the two points match.
     */
    private static boolean samePosition(LatLong a, LatLong b) {
        return Math.abs(a.latitude - b.latitude) < POSITION_EPS
                && Math.abs(a.longitude - b.longitude) < POSITION_EPS;
    }

    /**
     * Every map change checks this: resumed, attached, with a live view and map view, fully
     * initialized, and with a poll helper that reports it can run.
     */
    private boolean isMapReady() {
        return mapResumed
                && isAdded()
                && getView() != null
                && mapView != null
                && mapInitialized
                && pollHelper != null
                && pollHelper.canRun();
    }

    /**
     * Runs the action now or drops it; nothing is queued for later.
     */
    private void runWhenMapReady(Runnable action) {
        if (!isMapReady()) {
            return;
        }
        action.run();
    }

    /**
     * One poll: the API object is taken on the UI thread, the request runs on the executor, and
     * success updates the map only if it is still ready. On failure the icons switch to the
     * server-off state and the error shows in the status line. Either way the next poll is
     * scheduled from the background job while the helper can run, so polling repeats itself.
     */
    private void refreshDevices() {
        if (!mapResumed || uploader == null) {
            return;
        }
        var api = uploader.getServerApi();
        executor.execute(() -> {
            try {
                List<DeviceInfo> devices = api.getDevices();
                if (!isAdded() || !mapResumed) {
                    return;
                }
                requireActivity().runOnUiThread(() ->
                        runWhenMapReady(() -> {
                            // serverConnected is set only when the reply is actually applied.
                            serverConnected = true;
                            updateMap(devices);
                        }));
            } catch (Exception e) {
                serverConnected = false;
                if (!isAdded() || !mapResumed) {
                    return;
                }
                requireActivity().runOnUiThread(() -> {
                    updateConnectionIcons(lastDevices, false);
                    if (mapStatus != null && pollHelper != null && pollHelper.canRun()) {
                        mapStatus.setText(getString(R.string.map_error, e.getMessage()));
                    }
                });
            }
            if (pollHelper != null && pollHelper.canRun()) {
                pollHelper.scheduleNext(DEVICE_POLL_MS);
            }
        });
    }

    private void tintIcon(@Nullable ImageView view, int color) {
        if (view == null) {
            return;
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The server icon reflects the last poll result; the LoRa icon is derived separately from the
     * device list.
     */
    private void updateConnectionIcons(List<DeviceInfo> devices, boolean serverOk) {
        tintIcon(iconServer, ContextCompat.getColor(requireContext(),
                serverOk ? R.color.status_ok : R.color.status_off));
        tintIcon(iconLora, resolveLoraLinkColor(devices));
    }

    /**
     * Off when the telnet link is down or the pair is not both online; ok when any link data
     * exists; warn when both are online but no RSSI or range has been seen.
     */
    private int resolveLoraLinkColor(List<DeviceInfo> devices) {
        if (uploader == null || !uploader.isTelnetConnected()) {
            return ContextCompat.getColor(requireContext(), R.color.status_off);
        }
        PeerDevices.Result peer = PeerDevices.resolve(devices, uploader.getDeviceId());
        if (!peer.bothOnline()) {
            return ContextCompat.getColor(requireContext(), R.color.status_off);
        }
        if (hasLoraLinkData(devices, peer)) {
            return ContextCompat.getColor(requireContext(), R.color.status_ok);
        }
        return ContextCompat.getColor(requireContext(), R.color.status_warn);
    }

    /**
     * Checks three sources in turn: the peer's device record with RSSI or range, this device's
     * last local stats, then a pushed peer snapshot that is both recent and has RSSI.
     */
    private boolean hasLoraLinkData(List<DeviceInfo> devices, PeerDevices.Result peer) {
        if (peer.peerId != null) {
            for (DeviceInfo d : devices) {
                if (peer.peerId.equals(d.device_id) && (d.rssi != null || d.range_m != null)) {
                    return true;
                }
            }
        }
        var stats = uploader.getLastStats();
        if (stats != null && (stats.rssiDbm != null || stats.rssi != null || stats.rangeM != null)) {
            return true;
        }
        if (peerStatsCache != null) {
            PeerStatsCache.Snapshot snap = peerStatsCache.get();
            return snap != null
                    && System.currentTimeMillis() - snap.atMs < LORA_STATS_FRESH_MS
                    && snap.rssi != null;
        }
        return false;
    }

    /**
     * Prefers the live GPS position reported by the uploader; otherwise falls back to this
     * device's own record in the last device list if its coordinates are valid; null if neither
     * exists.
     */
    @Nullable
    private LatLong resolveSelfPosition() {
        if (uploader != null && uploader.hasGpsFix()) {
            return new LatLong(uploader.getGpsLat(), uploader.getGpsLon());
        }
        if (uploader != null) {
            String myId = uploader.getDeviceId();
            for (DeviceInfo d : lastDevices) {
                if (myId.equals(d.device_id) && GeoUtils.isValidCoordinate(d.lat, d.lon)) {
                    return new LatLong(d.lat, d.lon);
                }
            }
        }
        return null;
    }

    /**
     * A press while a hill is shown clears it instead of searching again.
     */
    private void toggleHill() {
        if (hillActive) {
            deactivateHill();
            return;
        }
        findNearestHill();
    }

    /**
     * Re-enables the button, which a search may have disabled, removes the hill overlays and hides
     * the status line.
     */
    private void deactivateHill() {
        hillActive = false;
        if (btnFindHill != null) {
            btnFindHill.setActivated(false);
            btnFindHill.setEnabled(true);
        }
        clearHillLayers();
        if (mapHillStatus != null) {
            mapHillStatus.setVisibility(View.GONE);
        }
        requestMapInvalidate();
    }

    /**
     * Searches around the resolved self position. The button is disabled for the request and
     * re-enabled on every outcome; only a successful result with a hill sets hillActive, and
     * failures leave an error in the status line.
     */
    private void findNearestHill() {
        if (uploader == null || !isAdded()) {
            return;
        }
        LatLong self = resolveSelfPosition();
        if (self == null) {
            Toast.makeText(requireContext(), R.string.map_find_hill_no_gps, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mapHillStatus != null) {
            mapHillStatus.setVisibility(View.VISIBLE);
            mapHillStatus.setText(R.string.map_find_hill_search);
        }
        if (btnFindHill != null) {
            btnFindHill.setEnabled(false);
        }
        final double lat = self.latitude;
        final double lon = self.longitude;
        executor.execute(() -> {
            try {
                var result = uploader.getServerApi().findNearestHill(lat, lon, HILL_SEARCH_RADIUS_M);
                if (!isAdded()) {
                    return;
                }
                requireActivity().runOnUiThread(() -> {
                    if (btnFindHill != null) {
                        btnFindHill.setEnabled(true);
                    }
                    // A null result, ok false or a missing hill all count as not found; the
                    // server's error text is shown when present, else the generic none text.
                    if (result == null || !result.ok || result.hill == null) {
                        if (mapHillStatus != null) {
                            mapHillStatus.setVisibility(View.VISIBLE);
                            String err = result != null && result.error != null
                                    ? result.error
                                    : getString(R.string.map_find_hill_none);
                            mapHillStatus.setText(getString(R.string.map_find_hill_error, err));
                        }
                        return;
                    }
                    hillActive = true;
                    if (btnFindHill != null) {
                        btnFindHill.setActivated(true);
                    }
                    showHillOnMap(lat, lon, result);
                });
            } catch (Exception e) {
                if (!isAdded()) {
                    return;
                }
                requireActivity().runOnUiThread(() -> {
                    if (btnFindHill != null) {
                        btnFindHill.setEnabled(true);
                    }
                    if (mapHillStatus != null) {
                        mapHillStatus.setVisibility(View.VISIBLE);
                        mapHillStatus.setText(getString(R.string.map_find_hill_error, e.getMessage()));
                    }
                });
            }
        });
    }

    /**
     * Draws a marker on the hill and a straight line from the search position to it, then fits
     * both into view. Missing elevation or prominence show as 0, and a missing server distance is
     * replaced by the haversine distance between the two points.
     */
    private void showHillOnMap(double fromLat, double fromLon, NearestHillResult result) {
        if (!isMapReady() || result.hill == null) {
            return;
        }
        NearestHillResult.HillPoint hill = result.hill;
        LatLong hillPos = new LatLong(hill.lat, hill.lon);
        clearHillLayers();

        hillMarker = new Marker(hillPos, bitmapHill, 0, 0);
        mapView.getLayerManager().getLayers().add(hillMarker);

        List<LatLong> path = new ArrayList<>();
        path.add(new LatLong(fromLat, fromLon));
        path.add(hillPos);
        hillPathLine = new Polyline(MapsforgeBitmaps.linePaint(Color.RED, 3f), AndroidGraphicFactory.INSTANCE);
        hillPathLine.getLatLongs().addAll(path);
        mapView.getLayerManager().getLayers().add(hillPathLine);

        double elev = hill.elevation_m != null ? hill.elevation_m : 0;
        double gain = hill.prominence_m != null ? hill.prominence_m : 0;
        double dist = hill.dist_m != null
                ? hill.dist_m
                : GeoUtils.haversineMeters(fromLat, fromLon, hill.lat, hill.lon);

        if (mapHillStatus != null) {
            mapHillStatus.setVisibility(View.VISIBLE);
            mapHillStatus.setText(getString(R.string.map_find_hill_result, elev, gain, dist));
        }

        List<LatLong> bounds = new ArrayList<>();
        bounds.add(new LatLong(fromLat, fromLon));
        bounds.add(hillPos);
        // Forced, so a hill result recentres the map even after the user has panned.
        fitBoundsOnce(bounds, false, true);
        requestMapInvalidateAfterLayout();
    }

    /**
     * Without a map view only the references are dropped.
     */
    private void clearHillLayers() {
        if (mapView == null) {
            hillMarker = null;
            hillPathLine = null;
            return;
        }
        if (hillMarker != null) {
            mapView.getLayerManager().getLayers().remove(hillMarker);
        }
        if (hillPathLine != null) {
            mapView.getLayerManager().getLayers().remove(hillPathLine);
        }
        hillMarker = null;
        hillPathLine = null;
    }

    /**
     * Position 1 selects EsriWorldImagery and any other position selects OpenStreetMapMapnik. The
     * initial selection is made while muted, and picking the source already shown does nothing.
     */
    private void setupBasemapUi() {
        if (mapBasemap == null) {
            return;
        }
        List<String> labels = List.of(
                getString(R.string.map_layer_scheme),
                getString(R.string.map_layer_satellite)
        );
        suppressBasemapSpinner = true;
        mapBasemap.setAdapter(new ArrayAdapter<>(
                requireContext(),
                android.R.layout.simple_spinner_dropdown_item,
                labels
        ));
        mapBasemap.setSelection(0, false);
        suppressBasemapSpinner = false;

        mapBasemap.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                if (suppressBasemapSpinner) {
                    return;
                }
                TileSource next = pos == 1 ? EsriWorldImagery.INSTANCE : OpenStreetMapMapnik.INSTANCE;
                if (next == currentTileSource) {
                    return;
                }
                switchBasemap(next);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * The old layer is paused, removed and destroyed, which ends its download threads, before the
     * new one is built. Both layers use the same tile cache.
     */
    private void switchBasemap(TileSource tileSource) {
        // Runs only on a ready map. The new layer is resumed only if the fragment is resumed, and
        // stays paused otherwise until onResume.
        if (!isMapReady() || tileSource == null || tileSource == currentTileSource) {
            return;
        }
        if (tileSource instanceof OpenStreetMapMapnik) {
            ((OpenStreetMapMapnik) tileSource).setUserAgent("LoraTester/1.0");
        }
        if (downloadLayer != null) {
            downloadLayer.onPause();
            mapView.getLayerManager().getLayers().remove(downloadLayer);
            downloadLayer.onDestroy();
        }
        currentTileSource = tileSource;
        downloadLayer = new TileDownloadLayer(
                tileCache,
                mapView.getModel().mapViewPosition,
                currentTileSource,
                AndroidGraphicFactory.INSTANCE
        );
        // Index 0 keeps the tiles beneath every overlay, including the heatmap.
        mapView.getLayerManager().getLayers().add(0, downloadLayer);
        mapView.setZoomLevelMin(currentTileSource.getZoomLevelMin());
        mapView.setZoomLevelMax(currentTileSource.getZoomLevelMax());
        downloadLayer.start();
        if (mapResumed) {
            downloadLayer.onResume();
        }
        requestMapInvalidate();
    }

    /**
     * Builds one label per radius and preselects index 1 while muted; a later pick reloads the
     * grid at the new radius straight away if the heatmap is on and a position is known.
     */
    private void setupHeatmapUi() {
        if (mapHeatmapRadius == null) {
            return;
        }
        List<String> labels = new ArrayList<>();
        for (int m : HEATMAP_RADIUS_OPTIONS) {
            labels.add(getString(R.string.map_heatmap_radius_m, m));
        }
        suppressHeatmapSpinner = true;
        mapHeatmapRadius.setAdapter(new ArrayAdapter<>(
                requireContext(),
                android.R.layout.simple_spinner_dropdown_item,
                labels
        ));
        mapHeatmapRadius.setSelection(1, false);
        suppressHeatmapSpinner = false;

        mapHeatmapRadius.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                if (suppressHeatmapSpinner || pos < 0 || pos >= HEATMAP_RADIUS_OPTIONS.length) {
                    return;
                }
                heatmapRadiusM = HEATMAP_RADIUS_OPTIONS[pos];
                if (heatmapActive) {
                    LatLong self = resolveSelfPosition();
                    if (self != null) {
                        loadHeatmap(self.latitude, self.longitude, heatmapRadiusM);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (btnHeatmap != null) {
            btnHeatmap.setOnClickListener(v -> toggleHeatmap());
        }
    }

    private void updateHeatmapLegendVisibility() {
        if (mapHeatmapLegend != null) {
            mapHeatmapLegend.setVisibility(heatmapActive ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Turning off cancels any debounced reload, removes the layer and resets the last grid center
     * to NaN, which stops GPS-follow. Turning on needs a self position; without one the toggle is
     * rolled back and a toast explains why.
     */
    private void toggleHeatmap() {
        heatmapActive = !heatmapActive;
        if (btnHeatmap != null) {
            btnHeatmap.setActivated(heatmapActive);
        }
        updateHeatmapLegendVisibility();
        if (!heatmapActive) {
            cancelHeatmapReload();
            removeHeatmapLayer();
            lastHeatmapLat = Double.NaN;
            lastHeatmapLon = Double.NaN;
            if (mapHeatmapStatus != null) {
                mapHeatmapStatus.setVisibility(View.GONE);
            }
            return;
        }
        LatLong self = resolveSelfPosition();
        if (self == null) {
            heatmapActive = false;
            updateHeatmapLegendVisibility();
            if (btnHeatmap != null) {
                btnHeatmap.setActivated(false);
            }
            Toast.makeText(requireContext(), R.string.map_heatmap_no_gps, Toast.LENGTH_SHORT).show();
            return;
        }
        loadHeatmap(self.latitude, self.longitude, heatmapRadiusM);
    }

    /**
     * Maps the chosen radius to the step argument of the grid request: 50 and 100 give 1, 200
     * gives 3, 500 gives 6, and any radius above 200 gives 6.
     */
    private static int heatmapStepForRadius(int radiusM) {
        if (radiusM <= 50) {
            return 1;
        }
        if (radiusM <= 100) {
            return 1;
        }
        if (radiusM <= 200) {
            return 3;
        }
        return 6;
    }

    /**
     * Disables the heatmap button while a request is in flight, and a reply is ignored if the
     * heatmap was switched off meanwhile. On success the layer is created if needed and given the
     * grid, and the request center becomes the GPS-follow reference; the status shows the delta
     * range, the server's step (or the requested one when it reports 0 or less) and the point
     * count.
     */
    private void loadHeatmap(double lat, double lon, int radiusM) {
        if (uploader == null || !isAdded()) {
            return;
        }
        final int stepM = heatmapStepForRadius(radiusM);
        if (mapHeatmapStatus != null) {
            mapHeatmapStatus.setVisibility(View.VISIBLE);
            mapHeatmapStatus.setText(R.string.map_heatmap_loading);
        }
        if (btnHeatmap != null) {
            btnHeatmap.setEnabled(false);
        }
        executor.execute(() -> {
            try {
                var grid = uploader.getServerApi()
                        .getElevationGrid(lat, lon, radiusM, stepM);
                if (!isAdded()) {
                    return;
                }
                requireActivity().runOnUiThread(() -> {
                    if (btnHeatmap != null) {
                        btnHeatmap.setEnabled(true);
                    }
                    if (!heatmapActive) {
                        return;
                    }
                    // A null grid, ok false or no points is reported as an error, with the
                    // server's message when there is one; the previous grid and reference center
                    // stay as they were.
                    if (grid == null || !grid.ok || grid.points == null || grid.points.isEmpty()) {
                        if (mapHeatmapStatus != null) {
                            String err = grid != null && grid.error != null
                                    ? grid.error
                                    : getString(R.string.map_find_hill_none);
                            mapHeatmapStatus.setText(getString(R.string.map_heatmap_error, err));
                        }
                        return;
                    }
                    ensureHeatmapLayer();
                    heatmapLayer.setGrid(grid);
                    lastHeatmapLat = lat;
                    lastHeatmapLon = lon;
                    if (mapHeatmapStatus != null) {
                        mapHeatmapStatus.setText(getString(R.string.map_heatmap_result,
                                grid.min_delta_m, grid.max_delta_m,
                                grid.step_m > 0 ? grid.step_m : stepM,
                                grid.points.size()));
                    }
                    if (mapView != null) {
                        requestMapInvalidate();
                    }
                });
            } catch (Exception e) {
                if (!isAdded()) {
                    return;
                }
                requireActivity().runOnUiThread(() -> {
                    if (btnHeatmap != null) {
                        btnHeatmap.setEnabled(true);
                    }
                    if (mapHeatmapStatus != null && heatmapActive) {
                        mapHeatmapStatus.setText(getString(R.string.map_heatmap_error, e.getMessage()));
                    }
                });
            }
        });
    }

    /**
     * Created once, lazily, and placed directly after the tile layer, so it draws over tiles but
     * under overlays already on the map.
     */
    private void ensureHeatmapLayer() {
        // Needs only the map, not a resumed screen: a grid that arrives while paused is kept.
        if (mapView == null || !mapInitialized || heatmapLayer != null) {
            return;
        }
        heatmapLayer = new ElevationHeatmapLayer();
        Layers layers = mapView.getLayerManager().getLayers();
        int insertAt = downloadLayer != null
                ? layers.indexOf(downloadLayer) + 1
                : layers.size();
        if (insertAt < 0) {
            insertAt = layers.size();
        }
        layers.add(insertAt, heatmapLayer);
    }

    /**
     * Removes the layer from the map when both exist and forgets it either way, so the next grid
     * creates a fresh one.
     */
    private void removeHeatmapLayer() {
        if (heatmapLayer != null && mapView != null) {
            mapView.getLayerManager().getLayers().remove(heatmapLayer);
        }
        heatmapLayer = null;
    }

    /**
     * Removes the posted reload from the root view's queue when a view exists, and forgets it
     * either way.
     */
    private void cancelHeatmapReload() {
        if (heatmapReloadRunnable != null && getView() != null) {
            getView().removeCallbacks(heatmapReloadRunnable);
        }
        heatmapReloadRunnable = null;
    }

    /**
     * Called on every device update. It waits until a grid has loaded (reference not NaN) and the
     * self position is known; a move of 60 m from the reference schedules a reload after the
     * debounce, while 40 m does nothing. Each new qualifying move cancels and reposts, so only the
     * latest position is loaded.
     */
    private void checkHeatmapGpsFollow() {
        if (!heatmapActive || uploader == null) {
            return;
        }
        LatLong self = resolveSelfPosition();
        if (self == null || Double.isNaN(lastHeatmapLat)) {
            return;
        }
        double moved = GeoUtils.haversineMeters(
                lastHeatmapLat, lastHeatmapLon, self.latitude, self.longitude);
        if (moved <= HEATMAP_GPS_FOLLOW_M) {
            return;
        }
        cancelHeatmapReload();
        final double lat = self.latitude;
        final double lon = self.longitude;
        // Captured now, so a later change of heatmapRadiusM does not alter this queued reload.
        final int radius = heatmapRadiusM;
        heatmapReloadRunnable = () -> {
            if (heatmapActive) {
                loadHeatmap(lat, lon, radius);
            }
        };
        View root = getView();
        if (root != null) {
            root.postDelayed(heatmapReloadRunnable, HEATMAP_GPS_DEBOUNCE_MS);
        }
    }

    /**
     * Reconciles the map with the latest device list: roles are counted over all devices,
     * including those without coordinates, but markers are placed only for valid coordinates.
     * Existing markers are reused and moved only beyond POSITION_EPS, and markers for ids absent
     * this round are removed. Status text, distance, RX quality, icons and heatmap follow are
     * refreshed afterwards.
     */
    private void updateMap(List<DeviceInfo> devices) {
        if (!isMapReady()) {
            return;
        }
        lastDevices = devices != null ? devices : new ArrayList<>();
        int txCount = 0;
        int rxCount = 0;
        int onMap = 0;
        List<LatLong> boundsPoints = new ArrayList<>();
        Set<String> seen = new HashSet<>();

        for (DeviceInfo d : devices) {
            if ("TX".equals(d.role)) {
                txCount++;
            } else if ("RX".equals(d.role)) {
                rxCount++;
            }
            if (!GeoUtils.isValidCoordinate(d.lat, d.lon)) {
                continue;
            }
            onMap++;
            seen.add(d.device_id);
            LatLong pos = new LatLong(d.lat, d.lon);
            boundsPoints.add(pos);
            Marker marker = deviceMarkers.get(d.device_id);
            if (marker == null) {
                marker = new Marker(pos, roleBitmap(d.role), 0, 0);
                deviceMarkers.put(d.device_id, marker);
                mapView.getLayerManager().getLayers().add(marker);
            } else if (!samePosition(marker.getLatLong(), pos)) {
                marker.setLatLong(pos);
            }
        }

        // An explicit iterator allows removing entries during the loop, which a for-each over the
        // map would reject with a ConcurrentModificationException.
        var it = deviceMarkers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Marker> entry = it.next();
            if (!seen.contains(entry.getKey())) {
                mapView.getLayerManager().getLayers().remove(entry.getValue());
                it.remove();
            }
        }

        if (mapStatus != null) {
            mapStatus.setText(getString(R.string.map_status_roles,
                    onMap, txCount, rxCount, networkStatusSuffix()));
        }
        updateGpsDistance();
        updateRxQuality();
        updateConnectionIcons(lastDevices, serverConnected);
        checkHeatmapGpsFollow();

        // The automatic fit to devices happens once per process and only if the user has not
        // panned; later polls leave the camera alone.
        if (!boundsPoints.isEmpty() && !userMovedMap && !MapSessionState.initialFitDone) {
            fitBoundsOnce(boundsPoints, onMap == 1, false);
            MapSessionState.initialFitDone = true;
        }
    }

    /**
     * The line stays visible either way; "%.0f" rounds, so 73.6 shows as 74.
     */
    private void updateRxQuality() {
        if (mapRxQuality == null) {
            return;
        }
        Double quality = resolveRxQualityPercent();
        if (quality != null) {
            mapRxQuality.setVisibility(View.VISIBLE);
            mapRxQuality.setText(getString(R.string.map_rx_quality, String.format(Locale.US, "%.0f", quality)));
        } else {
            mapRxQuality.setVisibility(View.VISIBLE);
            mapRxQuality.setText(R.string.map_rx_quality_unknown);
        }
    }

    /**
     * Returns the first quality found: this device's own stats when it acts as RX, then the first
     * RX device in the last list whose meta yields a quality, then a pushed peer snapshot with RX
     * role and meta.
     */
    @Nullable
    private Double resolveRxQualityPercent() {
        var localStats = uploader != null ? uploader.getLastStats() : null;
        if (localStats != null) {
            RadioSnapshot localSnap = RadioSnapshot.fromExtracted(localStats);
            if ("RX".equals(localSnap.role) && localSnap.rxQualityPercent != null) {
                return localSnap.rxQualityPercent;
            }
        }

        for (DeviceInfo d : lastDevices) {
            if (!"RX".equals(d.role)) {
                continue;
            }
            RadioSnapshot snap = RadioSnapshot.fromMeta(d.meta, d.role, d.rssi);
            if (snap.rxQualityPercent != null) {
                return snap.rxQualityPercent;
            }
        }

        if (peerStatsCache != null) {
            PeerStatsCache.Snapshot push = peerStatsCache.get();
            if (push != null && "RX".equals(push.role) && push.meta != null) {
                RadioSnapshot snap = RadioSnapshot.fromMeta(push.meta, push.role, push.rssi);
                if (snap.rxQualityPercent != null) {
                    return snap.rxQualityPercent;
                }
            }
        }
        return null;
    }

    /**
     * Uses the last TX and the last RX device with valid coordinates in list order, and hides the
     * line unless both exist; a distance of 1234.6 m shows as 1235.
     */
    private void updateGpsDistance() {
        if (mapDistance == null) {
            return;
        }
        DeviceInfo tx = null;
        DeviceInfo rx = null;
        for (DeviceInfo d : lastDevices) {
            if (!GeoUtils.isValidCoordinate(d.lat, d.lon)) {
                continue;
            }
            if ("TX".equals(d.role)) {
                tx = d;
            } else if ("RX".equals(d.role)) {
                rx = d;
            }
        }
        if (tx != null && rx != null) {
            double dist = GeoUtils.haversineMeters(tx.lat, tx.lon, rx.lat, rx.lon);
            mapDistance.setVisibility(View.VISIBLE);
            mapDistance.setText(getString(R.string.map_gps_distance, String.format(Locale.US, "%.0f", dist)));
        } else {
            mapDistance.setVisibility(View.GONE);
        }
    }

    /**
     * Zoom 14 around the self position; returns false, which makes the caller clear the toggle,
     * when no position is known.
     */
    private boolean centerOnSelf() {
        LatLong self = resolveSelfPosition();
        if (self == null) {
            return false;
        }
        centerOnPoint(self, (byte) 14);
        return true;
    }

    /**
     * Centers on the first device with that role and valid coordinates.
     */
    private boolean centerOnRole(String role) {
        for (DeviceInfo d : lastDevices) {
            if (role.equals(d.role) && GeoUtils.isValidCoordinate(d.lat, d.lon)) {
                centerOnPoint(new LatLong(d.lat, d.lon), (byte) 14);
                return true;
            }
        }
        return false;
    }

    /**
     * Fits every device with valid coordinates, whatever its role. It clears userMovedMap, so
     * unforced fits may move the camera again, and forces this fit.
     */
    private boolean centerOnBoth() {
        List<LatLong> points = new ArrayList<>();
        for (DeviceInfo d : lastDevices) {
            if (GeoUtils.isValidCoordinate(d.lat, d.lon)) {
                points.add(new LatLong(d.lat, d.lon));
            }
        }
        if (points.isEmpty()) {
            return false;
        }
        userMovedMap = false;
        fitBoundsOnce(points, points.size() == 1, true);
        return true;
    }

    /**
     * The new camera is saved at once so it survives a view recreation.
     */
    private void centerOnPoint(LatLong point, byte zoom) {
        if (!isMapReady()) {
            return;
        }
        IMapViewPosition position = mapView.getModel().mapViewPosition;
        position.setCenter(point);
        position.setZoomLevel(zoom);
        saveCameraState();
        requestMapInvalidateAfterLayout();
    }

    /**
     * Writes the static session state that setupMapView restores from; skipped before
     * initialization or when there is no center.
     */
    private void saveCameraState() {
        if (mapView == null || !mapInitialized) {
            return;
        }
        IMapViewPosition position = mapView.getModel().mapViewPosition;
        LatLong center = position.getCenter();
        if (center != null) {
            MapSessionState.savedCenter = center;
            MapSessionState.savedZoom = position.getZoomLevel();
        }
    }

    /**
     * Drops a fit still waiting for layout.
     */
    private void cancelPendingFit() {
        if (pendingFitRunnable != null && mapView != null) {
            mapView.removeCallbacks(pendingFitRunnable);
        }
        pendingFitRunnable = null;
    }

    /**
     * Width and height stay 0 until the view has been laid out, and the zoom formula needs real
     * dimensions.
     */
    private boolean isMapLayoutReady() {
        return mapView != null && mapView.getWidth() > 0 && mapView.getHeight() > 0;
    }

    /**
     * Only the latest fit request survives, because a pending one is cancelled first. The points
     * are copied, so later changes to the caller's list have no effect. Unforced fits yield to a
     * user pan. If the map already has a size the fit runs now; otherwise it is posted to run
     * after layout.
     */
    private void fitBoundsOnce(List<LatLong> points, boolean singlePoint, boolean force) {
        if (!isMapReady() || points.isEmpty()) {
            return;
        }
        if (!force && userMovedMap) {
            return;
        }

        cancelPendingFit();
        final List<LatLong> fitPoints = new ArrayList<>(points);
        pendingFitRunnable = () -> {
            // Cleared first so cancelPendingFit no longer targets a runnable that has already run.
            pendingFitRunnable = null;
            if (!isMapReady() || fitPoints.isEmpty()) {
                return;
            }
            applyFitBounds(fitPoints, singlePoint);
        };
        if (isMapLayoutReady()) {
            pendingFitRunnable.run();
        } else {
            mapView.post(pendingFitRunnable);
        }
    }

    /**
     * Readiness and size are checked again because this may run after a post.
     */
    private void applyFitBounds(List<LatLong> points, boolean singlePoint) {
        if (!isMapReady() || !isMapLayoutReady()) {
            return;
        }
        IMapViewPosition position = mapView.getModel().mapViewPosition;

        // A single point has no extent, so it gets a fixed zoom of 14 instead of the span formula.
        if (singlePoint) {
            position.setCenter(points.get(0));
            position.setZoomLevel((byte) 14);
            saveCameraState();
            requestMapInvalidateAfterLayout();
            return;
        }

        double minLat = Double.MAX_VALUE;
        double maxLat = -Double.MAX_VALUE;
        double minLon = Double.MAX_VALUE;
        double maxLon = -Double.MAX_VALUE;
        for (LatLong p : points) {
            minLat = Math.min(minLat, p.latitude);
            maxLat = Math.max(maxLat, p.latitude);
            minLon = Math.min(minLon, p.longitude);
            maxLon = Math.max(maxLon, p.longitude);
        }
        // Pads each side by 20% of the span, at least 0.003 degrees: latitudes 55.750–55.760 span
        // 0.01, 20% is 0.002, so 0.003 is used and the box runs 55.747–55.763, a span of 0.016.
        double padLat = Math.max((maxLat - minLat) * 0.2, 0.003);
        double padLon = Math.max((maxLon - minLon) * 0.2, 0.003);
        BoundingBox box = new BoundingBox(
                minLat - padLat,
                minLon - padLon,
                maxLat + padLat,
                maxLon + padLon
        );
        position.setCenter(box.getCenterPoint());
        int w = mapView.getWidth();
        int h = mapView.getHeight();
        // Spans below 0.001 degrees are raised to it, so the division inside the logarithm always
        // has a nonzero divisor.
        double latSpan = Math.max(box.maxLatitude - box.minLatitude, 0.001);
        double lonSpan = Math.max(box.maxLongitude - box.minLongitude, 0.001);
        // Zoom per axis is log2((px/256)·360/span), as the world is 256·2^zoom px for 360°; a
        // latitude degree is 1/cos(lat) longer on the map. The smaller axis wins, then the value is
        // floored and clamped to 12–16. With h=1600, a span of 0.016 and lat 55.75,
        // log2(6.25·360·0.563/0.016) ≈ 16.3, floored to 16.
        double latZoom = Math.log(((double) h / TILE_SIZE_PX) * 360
                * Math.cos(Math.toRadians(box.getCenterPoint().latitude)) / latSpan) / Math.log(2);
        double lonZoom = Math.log(((double) w / TILE_SIZE_PX) * 360 / lonSpan) / Math.log(2);
        // After the floor, latZoom 16.3 and lonZoom 17.1 give 16, and a computed 10.4 is raised to
        // 12.
        byte zoom = (byte) Math.max(12, Math.min(16, Math.floor(Math.min(latZoom, lonZoom))));
        position.setZoomLevel(zoom);
        saveCameraState();
        requestMapInvalidateAfterLayout();
    }
}
