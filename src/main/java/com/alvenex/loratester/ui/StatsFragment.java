/*
 * Shows this device's radio stats next to a peer device's and keeps them current. `onAttach` takes
 * the shared uploader, command poller and peer stats cache from `LoraApp`. While the fragment is
 * resumed, a poll helper runs `refresh`. `refresh` sets the status line, then on a single
 * background thread reads the device list, resolves the peer, and builds local and peer snapshots
 * and the telemetry history. It hands the results to the UI thread and schedules the next poll.
 * `render` runs on the UI thread after each refresh and whenever the uploader reports new stats.
 * It compares each snapshot with the one shown last so changed fields can be marked, and it shows
 * the TX to RX GPS distance. The cached fields are written by the background task and read on the
 * UI thread.
 */
package com.alvenex.loratester.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvenex.loratester.CommandPoller;
import com.alvenex.loratester.LoraApp;
import com.alvenex.loratester.PeerDevices;
import com.alvenex.loratester.PeerStatsCache;
import com.alvenex.loratester.R;
import com.alvenex.loratester.TelemetryUploader;
import com.alvenex.loratester.api.DeviceInfo;
import com.alvenex.loratester.api.TelemetryHistoryItem;
import com.alvenex.loratester.location.GeoUtils;
import com.alvenex.loratester.model.RadioSnapshot;
import com.alvenex.loratester.telnet.StatsExtractor;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StatsFragment extends Fragment {

    /**
     * The next poll is scheduled only after a refresh finishes its work, so the real interval is
     * one second plus the time the server calls take.
     */
    private static final long SERVER_POLL_MS = 1_000L;

    private TelemetryUploader uploader;
    private CommandPoller commandPoller;
    private PeerStatsCache peerStatsCache;
    /**
     * A single thread runs one refresh at a time. It is shut down in `onDestroy`, not
     * `onDestroyView`, so it outlives a recreated view.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private TextView statsStatus;
    private TextView statsPeerWarning;
    private TextView statsDistance;
    private RadioComparePanel radioComparePanel;
    private RecyclerView statsHistoryList;
    private final HistoryAdapter historyAdapter = new HistoryAdapter();
    private FragmentPollHelper pollHelper;

    /**
     * These fields hold the results of the last successful server fetch. `cachedPeerId` stays null
     * until the first fetch resolves a peer, so pushing stats before that only shows the
     * unavailable toast.
     */
    private String cachedPeerId;
    private String cachedPeerError;
    private int cachedDeviceCount;
    private String cachedSelfDisplayName;
    private String cachedPeerDisplayName;
    private DeviceInfo cachedTxDev;
    private DeviceInfo cachedRxDev;

    /**
     * These hold the snapshots drawn by the last `render`. They start empty, so on the first
     * render every non-empty field can count as changed.
     */
    private RadioSnapshot prevLocal = RadioSnapshot.empty();
    private RadioSnapshot prevPeer = RadioSnapshot.empty();
    private RadioSnapshot snapLocal = RadioSnapshot.empty();
    private RadioSnapshot snapPeer = RadioSnapshot.empty();

    /**
     * The listener ignores the stats it receives and redraws from the current snapshots. It is
     * registered only between `onResume` and `onPause`.
     */
    private final TelemetryUploader.StatsListener statsListener = stats -> postRender();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        LoraApp app = (LoraApp) context.getApplicationContext();
        uploader = app.getTelemetryUploader();
        commandPoller = app.getCommandPoller();
        peerStatsCache = app.getPeerStatsCache();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stats, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        statsStatus = view.findViewById(R.id.statsStatus);
        statsPeerWarning = view.findViewById(R.id.statsPeerWarning);
        statsDistance = view.findViewById(R.id.statsDistance);
        radioComparePanel = view.findViewById(R.id.radioComparePanel);
        statsHistoryList = view.findViewById(R.id.statsHistoryList);
        statsHistoryList.setLayoutManager(new LinearLayoutManager(requireContext()));
        statsHistoryList.setAdapter(historyAdapter);

        Button btnSimulate = view.findViewById(R.id.btnSimulate);
        Button btnPushStats = view.findViewById(R.id.btnPushStats);

        // The helper calls `refresh` when polling. It is created again for each view and cleared
        // in `onDestroyView`.
        pollHelper = new FragmentPollHelper(this, this::refresh);

        btnSimulate.setOnClickListener(v -> {
            // A fixed block of text shaped like a SEND report, ending in the ANSI clear-screen
            // sequence, is fed to the uploader as if it came from telnet.
            String chunk = "SEND\nFrequency:         433000000 Hz\nPower:             22 dBm\n"
                    + "Spreading Factor:  7\nBandwidth:         125 kHz\nPacket:            1\n"
                    + "Payload:           Sim TX\n\u001b[2J";
            uploader.simulateChunk(chunk);
        });
        btnPushStats.setOnClickListener(v -> pushStatsToPeer());
    }

    /**
     * Sends only the local values that are present, under the keys meta, role, rssi, sf and bw, as
     * a "stats_push" command to the resolved peer. A peer id is needed, which means at least one
     * refresh must have resolved a peer.
     */
    private void pushStatsToPeer() {
        if (commandPoller == null || cachedPeerId == null) {
            toast(R.string.at_peer_unavailable);
            return;
        }
        Map<String, Object> payload = new HashMap<>();
        StatsExtractor.ExtractedStats localStats = uploader.getLastStats();
        if (localStats != null && localStats.metaJson != null) {
            payload.put("meta", localStats.metaJson);
        }
        if (snapLocal.role != null) {
            payload.put("role", snapLocal.role);
        }
        if (snapLocal.rssiDbm != null) {
            payload.put("rssi", snapLocal.rssiDbm);
        }
        if (snapLocal.sf != null) {
            payload.put("sf", snapLocal.sf);
        }
        if (snapLocal.bwKhz != null) {
            payload.put("bw", snapLocal.bwKhz);
        }
        commandPoller.postCommandToPeer(cachedPeerId, "stats_push", payload);
        toast(R.string.stats_pushed);
    }

    /**
     * Skips the toast when the fragment is no longer attached, because `requireContext` would
     * throw.
     */
    private void toast(int resId) {
        if (isAdded()) {
            Toast.makeText(requireContext(), resId, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rendering right after registering shows the cached snapshots at once instead of waiting
        // for the first poll.
        if (uploader != null) {
            uploader.setStatsListener(statsListener);
            postRender();
        }
        if (pollHelper != null) {
            // Polling starts with a zero delay, so returning to the screen triggers a fetch
            // without waiting.
            pollHelper.start(0L);
        }
    }

    @Override
    public void onPause() {
        // The listener is removed and polling stopped before `super.onPause`, so no new stats
        // callbacks or polls start against a paused screen.
        if (uploader != null) {
            uploader.setStatsListener(null);
        }
        if (pollHelper != null) {
            pollHelper.stop();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (pollHelper != null) {
            pollHelper.stop();
        }
        // Clearing the view references makes `postRender`, `refresh` and `render` return early,
        // because each checks these fields for null.
        statsStatus = null;
        statsPeerWarning = null;
        statsDistance = null;
        radioComparePanel = null;
        statsHistoryList = null;
        pollHelper = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // `shutdownNow` interrupts a refresh that is still running and drops any queued ones.
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Can be called from the uploader's listener or from the background task, so it switches to
     * the UI thread before drawing.
     */
    private void postRender() {
        if (!isAdded() || radioComparePanel == null) {
            return;
        }
        requireActivity().runOnUiThread(this::render);
    }

    private void refresh() {
        // `statsStatus` is null once the view is destroyed, so a poll arriving after that does
        // nothing.
        if (!pollHelper.canRun() || uploader == null || statsStatus == null) {
            return;
        }
        String deviceId = uploader.getDeviceId();
        // Uses the display name from the previous fetch if there is one, otherwise the raw device
        // id.
        statsStatus.setText(getString(R.string.stats_status,
                cachedSelfDisplayName != null ? cachedSelfDisplayName : deviceId,
                getString(uploader.isTelnetConnected() ? R.string.connected : R.string.disconnected)));

        executor.execute(() -> {
            List<TelemetryHistoryItem> history = null;
            DeviceInfo txDev = null;
            DeviceInfo rxDev = null;
            String peerId = cachedPeerId;
            try {
                // If any server call below throws, the rest of the block is skipped. Fields
                // already assigned keep their new values, and the others keep their old ones.
                List<DeviceInfo> devices = uploader.getServerApi().getDevices();
                cachedDeviceCount = devices.size();
                PeerDevices.Result peer = PeerDevices.resolve(devices, deviceId);
                peerId = peer.peerId;
                cachedPeerId = peerId;
                cachedPeerError = peer.error;
                DeviceInfo selfInfo = null;
                DeviceInfo peerInfo = null;
                // If several devices report the same role, the last one in the list wins for TX
                // and for RX. Self and peer are matched by `device_id`.
                for (DeviceInfo d : devices) {
                    if ("TX".equals(d.role)) {
                        txDev = d;
                    } else if ("RX".equals(d.role)) {
                        rxDev = d;
                    }
                    if (deviceId.equals(d.device_id)) {
                        selfInfo = d;
                    } else if (peer.peerId != null && peer.peerId.equals(d.device_id)) {
                        peerInfo = d;
                    }
                }
                String selfName = DeviceNames.displayName(selfInfo, deviceId);
                String peerName = DeviceNames.displayName(peerInfo, peer.peerId);
                cachedSelfDisplayName = selfName;
                cachedPeerDisplayName = peerName;
                cachedTxDev = txDev;
                cachedRxDev = rxDev;

                StatsExtractor.ExtractedStats localStats = uploader.getLastStats();
                // Stats parsed locally are preferred, and the server's stored meta for this device
                // is the fallback.
                snapLocal = localStats != null
                        ? RadioSnapshot.fromExtracted(localStats)
                        : RadioSnapshot.fromMeta(selfInfo != null ? selfInfo.meta : null,
                        selfInfo != null ? selfInfo.role : null,
                        selfInfo != null ? selfInfo.rssi : null);

                PeerStatsCache.Snapshot push = peerStatsCache != null ? peerStatsCache.get() : null;
                // Stats the peer pushed take priority over the peer's server entry, but only when
                // the push includes meta.
                if (push != null && push.meta != null) {
                    snapPeer = RadioSnapshot.fromMeta(push.meta, push.role, push.rssi);
                } else {
                    snapPeer = RadioSnapshot.fromMeta(peerInfo != null ? peerInfo.meta : null,
                            peerInfo != null ? peerInfo.role : null,
                            peerInfo != null ? peerInfo.rssi : null);
                }
                // Requests this device's history with a count argument of 30. After any failure
                // the value stays null and is still passed to the adapter.
                history = uploader.getServerApi().getTelemetryHistory(deviceId, 30);
            } catch (Exception ignored) {
                // snapshots keep their previous values
            }

            List<TelemetryHistoryItem> finalHistory = history;
            if (isAdded()) {
                requireActivity().runOnUiThread(() -> {
                    if (historyAdapter != null) {
                        historyAdapter.setItems(finalHistory);
                    }
                });
            }
            postRender();

            // The next poll is scheduled even after a failure, so polling keeps going while the
            // helper runs. `pollHelper` may be null here if the view has already been destroyed.
            if (pollHelper != null) {
                pollHelper.scheduleNext(SERVER_POLL_MS);
            }
        });
    }

    /**
     * Runs on the UI thread. `diff` gives the names of the fields that changed since the last
     * render. Setting `prev*` to the current snapshots afterwards means a change is reported once:
     * if the listener and a refresh both render the same snapshot, the second diff is empty.
     */
    private void render() {
        if (!isAdded() || radioComparePanel == null || uploader == null) {
            return;
        }
        if (statsPeerWarning != null) {
            if (cachedPeerError != null) {
                statsPeerWarning.setVisibility(View.VISIBLE);
                // The warning includes how many devices the server listed, so the user can see why
                // no peer was found.
                statsPeerWarning.setText(getString(R.string.stats_two_devices_required, cachedDeviceCount));
            } else {
                statsPeerWarning.setVisibility(View.GONE);
            }
        }
        Set<String> chLocal = snapLocal.diff(prevLocal);
        Set<String> chPeer = snapPeer.diff(prevPeer);
        RadioComparePanel.bindByRole(radioComparePanel, snapLocal, snapPeer,
                uploader.getDeviceId(), cachedPeerId, cachedSelfDisplayName, cachedPeerDisplayName, chLocal, chPeer);
        updateStatsDistance();
        prevLocal = snapLocal;
        prevPeer = snapPeer;
    }

    /**
     * The distance is shown only when both a TX and an RX device are known and both have valid
     * coordinates; otherwise the view is hidden. The haversine meters are rounded with no decimals
     * in US format, so 1234.6 is shown as "1235".
     */
    private void updateStatsDistance() {
        if (statsDistance == null) {
            return;
        }
        DeviceInfo tx = cachedTxDev;
        DeviceInfo rx = cachedRxDev;
        if (tx != null && rx != null
                && GeoUtils.isValidCoordinate(tx.lat, tx.lon)
                && GeoUtils.isValidCoordinate(rx.lat, rx.lon)) {
            double dist = GeoUtils.haversineMeters(tx.lat, tx.lon, rx.lat, rx.lon);
            statsDistance.setVisibility(View.VISIBLE);
            statsDistance.setText(getString(R.string.stats_gps_distance,
                    String.format(Locale.US, "%.0f", dist)));
        } else {
            statsDistance.setVisibility(View.GONE);
        }
    }
}
