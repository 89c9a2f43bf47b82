/*
 * Records a GPS track by sampling, once per second, the last location given to updateLocation into
 * an in-memory buffer, and by uploading that buffer to the server every ten seconds. Each change
 * is mirrored to TrackPointQueue, so a new instance resumes an interrupted recording or a pending
 * upload. start, stop's final upload, sampling, flushing and sync run on one single-thread
 * executor, and the scheduler thread only enqueues work there. Listener callbacks are posted to
 * the main thread. Without network, or when the server is unreachable, recording runs under local
 * id 0 and is promoted to a server track once connectivity returns; a failed stop leaves the track
 * marked pendingSync for a later retry.
 */
package com.alvenex.loratester.track;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alvenex.loratester.R;
import com.alvenex.loratester.TelemetryUploader;
import com.alvenex.loratester.api.ServerApi;
import com.alvenex.loratester.location.GeoUtils;
import com.alvenex.loratester.net.NetworkMonitor;
import com.alvenex.loratester.telnet.StatsExtractor;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Track recorder. Samples GPS every second and flushes
 * buffered points to the server batch API.
 */
public class TrackRecorder {

    private static final String TAG = "TrackRecorder";
    private static final long SAMPLE_MS = 1_000L;
    private static final long FLUSH_MS = 10_000L;
    /**
     * trackId 0 marks a recording that exists only on the device, -1 means no track, and positive
     * ids come from the server.
     */
    private static final long LOCAL_TRACK_ID = 0L;
    /** Safety valve only — offline points are kept for later sync, not dropped quickly. */
    public static final int MAX_OFFLINE_BUFFER_POINTS = 500_000;

    /**
     * Every callback is delivered on the main thread through mainHandler.
     */
    public interface Listener {
        void onStateChanged(boolean recording, int pointCount, long trackId);
        default void onPointRecorded(double lat, double lon) {}
        default void onSyncComplete(long trackId, int pointCount) {}
        void onError(String message);
    }

    private final Context appContext;
    /**
     * The client at construction. Calls go through uploader.getServerApi() instead, which follows
     * a server changed in Settings (refreshApi replaces the uploader's client).
     */
    private final ServerApi serverApi;
    private final TelemetryUploader uploader;
    private final String deviceId;
    private final NetworkMonitor networkMonitor;
    private final TrackPointQueue pendingQueue;
    /**
     * A single thread runs start, upload and sampling work one at a time, so their changes to
     * trackId, totalPoints and the buffer never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The daemon thread only hands samplePoint and flushBuffer to the executor and does no work
     * itself.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "TrackSampler");
        t.setDaemon(true);
        return t;
    });

    private Listener listener;
    private Listener pairedListener;
    private volatile boolean recording;
    private volatile boolean pendingSync;
    /**
     * These stay NaN until updateLocation supplies a valid value.
     */
    private volatile double lat = Double.NaN;
    private volatile double lon = Double.NaN;
    private volatile double altitude = Double.NaN;
    private volatile long trackId = -1;
    /**
     * Counts every point sampled in the current track, including points already uploaded, so it is
     * not the buffer size.
     */
    private int totalPoints;
    private volatile double localStartedAt;
    /**
     * Guarded by its own monitor, because getPendingFlushCount and persistState may read it from
     * threads other than the executor.
     */
    private final List<Map<String, Object>> buffer = new ArrayList<>();
    private ScheduledFuture<?> sampleTask;
    private ScheduledFuture<?> flushTask;

    public TrackRecorder(Context context,
                         ServerApi serverApi,
                         TelemetryUploader uploader,
                         String deviceId,
                         NetworkMonitor networkMonitor) {
        this.appContext = context.getApplicationContext();
        this.serverApi = serverApi;
        this.uploader = uploader;
        this.deviceId = deviceId;
        this.networkMonitor = networkMonitor;
        this.pendingQueue = new TrackPointQueue(appContext);
        // Regaining network schedules a sync, which promotes a local track, flushes points, or
        // finishes a pending upload.
        this.networkMonitor.addListener(hasNetwork -> {
            if (hasNetwork) {
                executor.execute(this::syncWhenOnline);
            }
        });
        // Restores a recording or pending upload saved before the process ended.
        restoreIfNeeded();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setPairedListener(Listener listener) {
        this.pairedListener = listener;
    }

    /**
     * An invalid position keeps the previous fix, and an altitude of 0 or NaN is ignored as no
     * reading.
     */
    public void updateLocation(double latitude, double longitude, double alt) {
        if (GeoUtils.isValidCoordinate(latitude, longitude)) {
            this.lat = latitude;
            this.lon = longitude;
        }
        if (!Double.isNaN(alt) && alt != 0) {
            this.altitude = alt;
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean hasPendingSync() {
        return pendingSync;
    }

    public int getPointCount() {
        return totalPoints;
    }

    public long getTrackId() {
        return trackId;
    }

    public int getPendingFlushCount() {
        synchronized (buffer) {
            return buffer.size();
        }
    }

    /**
     * The check on the caller's thread avoids queueing work, and the check inside the task handles
     * a second start queued behind the first.
     */
    public void start() {
        if (recording) return;
        executor.execute(() -> {
            // A second start queued before the first one ran finds the recording already going.
            if (recording) return;
            // An unfinished earlier track must reach the server first; if it is still pending
            // after one attempt, the new recording is refused.
            if (pendingSync) {
                syncWhenOnline();
                if (pendingSync) {
                    notifyError(appContext.getString(R.string.track_sync_pending));
                    return;
                }
            }
            if (!networkMonitor.isOnline()) {
                startLocalRecording();
                return;
            }
            try {
                startOnlineRecording();
            } catch (Exception e) {
                Log.w(TAG, "start track on server failed", e);
                // Only network failures fall back to local recording, while other errors, such as
                // a server rejection, are reported and leave recording off.
                if (isReachabilityError(e)) {
                    // Server unreachable: collect measurements locally and upload later.
                    startLocalRecording();
                } else {
                    notifyError(e.getMessage() != null ? e.getMessage() : "start failed");
                }
            }
        });
    }

    /** Retries syncing buffered or finished recordings with the server. */
    public void retryPendingSync() {
        executor.execute(this::syncWhenOnline);
    }

    private void startOnlineRecording() throws Exception {
        // The server id is fetched before any state changes, so if startTrack throws, start() can
        // still fall back to local recording from a clean state.
        long id = uploader.getServerApi().startTrack(deviceId);
        synchronized (buffer) {
            buffer.clear();
        }
        totalPoints = 0;
        trackId = id;
        localStartedAt = System.currentTimeMillis() / 1000.0;
        recording = true;
        pendingSync = false;
        // State is saved before the timers start, so a restart from here on resumes with the
        // server id.
        persistState(false);
        startTimers();
        notifyState();
    }

    /**
     * Walks the cause chain and matches either by exception type or by lowercase message text. For
     * example, an IOException caused by a ConnectException returns true, and so does a message
     * such as "Read timeout".
     */
    private static boolean isReachabilityError(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof UnknownHostException
                    || t instanceof ConnectException
                    || t instanceof SocketTimeoutException) {
                return true;
            }
            String msg = t.getMessage();
            if (msg != null) {
                String lower = msg.toLowerCase();
                if (lower.contains("unable to resolve host")
                        || lower.contains("failed to connect")
                        || lower.contains("timeout")
                        || lower.contains("econnrefused")
                        || lower.contains("network is unreachable")) {
                    return true;
                }
            }
        }
        return false;
    }

    private void startLocalRecording() {
        synchronized (buffer) {
            buffer.clear();
        }
        totalPoints = 0;
        trackId = LOCAL_TRACK_ID;
        localStartedAt = System.currentTimeMillis() / 1000.0;
        recording = true;
        pendingSync = false;
        persistState(false);
        startTimers();
        notifyState();
        notifyError(appContext.getString(R.string.track_offline_started));
    }

    /**
     * recording is cleared and the timers are cancelled on the caller's thread, so a samplePoint
     * already queued finds recording false and adds nothing; the final upload then runs on the
     * executor.
     */
    public void stop() {
        if (!recording) return;
        recording = false;
        stopTimers();
        executor.execute(() -> {
            // The finish request is sent even when the buffer is empty, so the server closes the
            // track.
            boolean synced = completeTrackUpload(true);
            if (!synced) {
                pendingSync = true;
                persistState(true);
                notifyError(appContext.getString(R.string.track_sync_pending));
            } else {
                // As when a pending sync completes, listeners learn which track was saved.
                long finishedId = trackId;
                resetAfterSuccessfulSync(-1);
                // totalPoints is not cleared by the reset, so it still holds the finished track's
                // count.
                notifySyncComplete(finishedId, totalPoints);
            }
            notifyState();
        });
    }

    private void restoreIfNeeded() {
        TrackPointQueue.Snapshot snap = pendingQueue.load();
        if (snap == null) return;
        // A snapshot saved for another device id is ignored, while one with no device id is
        // accepted.
        if (snap.deviceId != null && !snap.deviceId.equals(deviceId)) return;

        trackId = snap.trackId;
        totalPoints = snap.totalPoints;
        // A stored startedAt of 0 or less is replaced with the current time in seconds.
        localStartedAt = snap.startedAt > 0 ? snap.startedAt : System.currentTimeMillis() / 1000.0;
        pendingSync = snap.pendingSync;
        synchronized (buffer) {
            buffer.clear();
            if (snap.pending != null) {
                for (TrackPointQueue.PendingPoint p : snap.pending) {
                    buffer.add(p.toMap());
                }
            }
        }

        // An active recording resumes sampling straight away, and the queued sync then promotes
        // the local track or flushes points once online.
        if (snap.recording) {
            recording = true;
            Log.i(TAG, "restored active track " + trackId + ", pending=" + buffer.size());
            startTimers();
            executor.execute(this::syncWhenOnline);
            notifyState();
            return;
        }
        if (snap.pendingSync) {
            Log.i(TAG, "restored pending sync track " + trackId + ", points=" + buffer.size());
            executor.execute(this::syncWhenOnline);
            notifyState();
        }
    }

    /**
     * While recording, local id 0 is promoted and a positive id is flushed; once stopped, a
     * pendingSync track is finished. Offline, nothing happens.
     */
    private void syncWhenOnline() {
        if (!networkMonitor.isOnline()) return;

        if (recording) {
            if (trackId == LOCAL_TRACK_ID) {
                promoteLocalTrackToServer();
            } else if (trackId > 0) {
                flushBuffer();
            }
            return;
        }

        if (pendingSync) {
            if (completeTrackUpload(true)) {
                // A successful upload has stored the server's id when none was known, and the id
                // is reported as -1 if it is still not positive.
                long finishedId = trackId > 0 ? trackId : -1;
                int count = totalPoints;
                resetAfterSuccessfulSync(-1);
                notifySyncComplete(finishedId, count);
                notifyState();
            }
        }
    }

    /** Creates a server track for a locally started recording and uploads the buffered points. */
    private void promoteLocalTrackToServer() {
        // Guards against running after stop or after a previous promotion already replaced id 0.
        if (trackId != LOCAL_TRACK_ID || !recording) return;
        try {
            long id = uploader.getServerApi().startTrack(deviceId);
            trackId = id;
            // Points buffered under the local id go to the new server track. If startTrack throws,
            // trackId stays 0 and the next connectivity event tries again.
            flushBuffer();
            persistState(false);
            notifyState();
            Log.i(TAG, "promoted local track to server id " + id);
        } catch (Exception e) {
            Log.w(TAG, "promote local track failed", e);
        }
    }

    /**
     * Sends the whole buffer as one batch. With finishRequested false and an empty buffer it
     * returns true without calling the server.
     */
    private boolean completeTrackUpload(boolean finishRequested) {
        if (!networkMonitor.isOnline()) return false;
        List<Map<String, Object>> batch;
        synchronized (buffer) {
            if (buffer.isEmpty() && !finishRequested) {
                return true;
            }
            batch = new ArrayList<>(buffer);
            buffer.clear();
        }
        try {
            // A null id is passed when no server track is known, and only then is the returned id
            // adopted.
            Long serverId = trackId > 0 ? trackId : null;
            long resultId = uploader.getServerApi().syncTrack(deviceId, serverId, localStartedAt, batch, finishRequested);
            if (trackId <= 0) {
                trackId = resultId;
            }
            persistState(false);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "track sync failed", e);
            synchronized (buffer) {
                // The failed batch goes back in front of any points sampled meanwhile, so time
                // order is kept.
                buffer.addAll(0, batch);
            }
            // When finishing, the snapshot is marked pendingSync, so a restart retries the upload.
            persistState(finishRequested);
            notifyError(e.getMessage());
            return false;
        }
    }

    /**
     * Clears the track, flags and buffer and deletes the snapshot file; totalPoints is kept for
     * the caller's report.
     */
    private void resetAfterSuccessfulSync(long finishedTrackId) {
        trackId = -1;
        pendingSync = false;
        recording = false;
        synchronized (buffer) {
            buffer.clear();
        }
        pendingQueue.clear();
    }

    private void startTimers() {
        // Prevents scheduling twice. The first sample comes one second after start and the first
        // flush after ten seconds.
        if (sampleTask != null || flushTask != null) return;
        sampleTask = scheduler.scheduleAtFixedRate(
                () -> executor.execute(this::samplePoint),
                SAMPLE_MS, SAMPLE_MS, TimeUnit.MILLISECONDS);
        flushTask = scheduler.scheduleAtFixedRate(
                () -> executor.execute(this::flushBuffer),
                FLUSH_MS, FLUSH_MS, TimeUnit.MILLISECONDS);
    }

    private void stopTimers() {
        if (sampleTask != null) {
            // cancel(false) lets a running enqueue finish, and tasks already on the executor rely
            // on their own recording checks.
            sampleTask.cancel(false);
            sampleTask = null;
        }
        if (flushTask != null) {
            flushTask.cancel(false);
            flushTask = null;
        }
    }

    private void samplePoint() {
        // Local id 0 passes this check, so sampling continues offline, while -1 (no track) does
        // not.
        if (!recording || trackId < LOCAL_TRACK_ID) return;
        if (!GeoUtils.isValidCoordinate(lat, lon)) return;

        // Attaches the uploader's most recent stats, which may come from an earlier reading than
        // this position.
        StatsExtractor.ExtractedStats stats = uploader.getLastStats();
        Map<String, Object> point = new HashMap<>();
        point.put("ts", System.currentTimeMillis() / 1000.0);
        point.put("lat", lat);
        point.put("lon", lon);
        if (!Double.isNaN(altitude)) {
            point.put("altitude_gps", altitude);
        }
        if (stats != null) {
            if (stats.rssi != null) point.put("rssi", stats.rssi);
            if (stats.role != null) point.put("role", stats.role);
            if (stats.metaJson != null) point.put("meta", stats.metaJson);
        }

        synchronized (buffer) {
            buffer.add(point);
            // Over the cap, the oldest point is dropped, one per new sample.
            if (buffer.size() > MAX_OFFLINE_BUFFER_POINTS) {
                buffer.remove(0);
                Log.w(TAG, "offline buffer trimmed at " + MAX_OFFLINE_BUFFER_POINTS);
            }
        }
        totalPoints++;
        persistState(false);
        notifyState();
        notifyPoint(lat, lon);
    }

    /**
     * The flag is ORed with the current pendingSync, so passing false never clears a pending state
     * that is still set.
     */
    private void persistState(boolean pendingSyncFlag) {
        List<Map<String, Object>> copy;
        synchronized (buffer) {
            copy = new ArrayList<>(buffer);
        }
        pendingQueue.save(deviceId, trackId, recording, pendingSyncFlag || pendingSync,
                totalPoints, localStartedAt, copy);
    }

    private void flushBuffer() {
        // Runs only for a server track while online; local id 0 points wait for promotion.
        if (!recording || trackId <= 0 || !networkMonitor.isOnline()) return;
        List<Map<String, Object>> batch;
        synchronized (buffer) {
            if (buffer.isEmpty()) return;
            batch = new ArrayList<>(buffer);
            buffer.clear();
        }
        try {
            uploader.getServerApi().addTrackPoints(trackId, batch);
            persistState(false);
        } catch (Exception e) {
            Log.e(TAG, "flush points failed", e);
            synchronized (buffer) {
                buffer.addAll(0, batch);
            }
            persistState(false);
            notifyError(e.getMessage());
        }
    }

    private void notifyPoint(double lat, double lon) {
        mainHandler.post(() -> {
            if (listener != null) listener.onPointRecorded(lat, lon);
            if (pairedListener != null) pairedListener.onPointRecorded(lat, lon);
        });
    }

    private void notifySyncComplete(long trackId, int pointCount) {
        mainHandler.post(() -> {
            if (listener != null) listener.onSyncComplete(trackId, pointCount);
            if (pairedListener != null) pairedListener.onSyncComplete(trackId, pointCount);
        });
    }

    /**
     * The values are read when the post runs on the main thread, so listeners see the state at
     * that moment rather than when notifyState was called.
     */
    private void notifyState() {
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onStateChanged(recording, totalPoints, trackId);
            }
            if (pairedListener != null) {
                pairedListener.onStateChanged(recording, totalPoints, trackId);
            }
        });
    }

    private void notifyError(String msg) {
        mainHandler.post(() -> {
            if (listener != null) listener.onError(msg);
            if (pairedListener != null) pairedListener.onError(msg);
        });
    }
}
