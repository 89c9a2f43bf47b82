/*
 * Bridges a telnet radio link to a telemetry server. Bytes arriving through the
 * TelnetClient.Listener callbacks are copied onto the single telnet worker thread, added to a
 * bounded console log and fed to a frame parser, whose frames reach onFrame. Frames with radio
 * data become TelemetryPayloads, with the last GPS fix when one exists, and are posted on a
 * separate upload thread or queued while offline, and the queue is flushed when the network
 * returns. The client, parser and extractor are replaced only inside telnet worker tasks, and
 * while connected a scheduler enqueues a snapshot tick onto that worker each second; listeners and
 * send callbacks are called on the main thread.
 */
package com.alvenex.loratester;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alvenex.loratester.api.ServerApi;
import com.alvenex.loratester.api.TelemetryPayload;
import com.alvenex.loratester.api.UploadQueue;
import com.alvenex.loratester.location.GeoUtils;
import com.alvenex.loratester.net.NetworkMonitor;
import com.alvenex.loratester.telnet.AtCommandFormatter;
import com.alvenex.loratester.telnet.AtCommands;
import com.alvenex.loratester.telnet.StatsExtractor;
import com.alvenex.loratester.telnet.TelnetClient;
import com.alvenex.loratester.telnet.TelnetFrameParser;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TelemetryUploader implements TelnetClient.Listener {
    private static final String TAG = "TelemetryUploader";
    private static final long SNAPSHOT_INTERVAL_MS = 1000L;
    /**
     * The console keeps only the newest this-many characters.
     */
    private static final int CONSOLE_MAX_CHARS = 16_384;

    public interface StatsListener {
        void onStatsUpdated(StatsExtractor.ExtractedStats stats);
    }

    private final SettingsRepository settings;
    private final NetworkMonitor networkMonitor;
    private final UploadQueue uploadQueue;
    private ServerApi serverApi;

    /**
     * NaN until the first valid fix; updateLocation ignores invalid pairs, so the last good fix
     * stays.
     */
    private volatile double lat = Double.NaN;
    private volatile double lon = Double.NaN;

    /**
     * Written only through main-thread posts, so it lags the actual connection events slightly.
     */
    private volatile boolean connected;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService telnetExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "TelnetWorker");
        t.setDaemon(true);
        return t;
    });
    private final ScheduledExecutorService snapshotScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "TelnetSnapshot");
        t.setDaemon(true);
        return t;
    });
    private volatile ScheduledFuture<?> snapshotFuture;

    private final StringBuilder consoleLog = new StringBuilder();
    private TelnetClient telnetClient;
    private TelnetFrameParser frameParser;
    private StatsExtractor statsExtractor;
    private StatsListener statsListener;
    private volatile StatsExtractor.ExtractedStats lastStats;
    private volatile long lastStatsAtMs;

    public TelemetryUploader(Context context,
                           SettingsRepository settings,
                           NetworkMonitor networkMonitor) {
        this.settings = settings;
        this.networkMonitor = networkMonitor;
        this.uploadQueue = new UploadQueue(context.getApplicationContext());
        this.serverApi = new ServerApi(settings.getServerUrl());
        this.statsExtractor = StatsExtractor.withDefaults();
        this.frameParser = new TelnetFrameParser(this::onFrame);
        // Flushes on the monitor's callback thread, not on the upload executor.
        networkMonitor.addListener(online -> {
            if (online) {
                flushUploadQueue();
            }
        });
        if (networkMonitor.isOnline()) {
            uploadExecutor.execute(this::flushUploadQueue);
        }
    }

    public int getPendingUploadCount() {
        return uploadQueue.size();
    }

    public void refreshApi() {
        // Server API swaps at once on the caller; the extractor and parser are rebuilt on the
        // worker so a frame in progress never sees a half-swapped pair. Bytes held by the old
        // parser are dropped with it.
        serverApi = new ServerApi(settings.getServerUrl());
        telnetExecutor.execute(() -> {
            statsExtractor = new StatsExtractor(
                    settings.getRssiRegex(),
                    settings.getRangeRegex());
            frameParser = new TelnetFrameParser(this::onFrame);
        });
    }

    public void updateLocation(double lat, double lon) {
        if (GeoUtils.isValidCoordinate(lat, lon)) {
            this.lat = lat;
            this.lon = lon;
        }
    }

    public boolean hasGpsFix() {
        return GeoUtils.isValidCoordinate(lat, lon);
    }

    public double getGpsLat() {
        return lat;
    }

    public double getGpsLon() {
        return lon;
    }

    private Double validLat() {
        return GeoUtils.isValidCoordinate(lat, lon) ? lat : null;
    }

    private Double validLon() {
        return GeoUtils.isValidCoordinate(lat, lon) ? lon : null;
    }

    public void startTelnet() {
        serverApi = new ServerApi(settings.getServerUrl());
        telnetExecutor.execute(() -> {
            // Stopping the previous client before creating the next keeps at most one client
            // started by this object at a time.
            if (telnetClient != null) {
                telnetClient.stop();
                telnetClient = null;
            }
            statsExtractor = new StatsExtractor(
                    settings.getRssiRegex(),
                    settings.getRangeRegex());
            frameParser = new TelnetFrameParser(this::onFrame);
            telnetClient = new TelnetClient(
                    settings.getTelnetHost(),
                    settings.getTelnetPort(),
                    this);
            telnetClient.start();
        });
    }

    public void stopTelnet() {
        // Ticks stop first on the caller thread so no further snapshot work is scheduled; the
        // client stop and parser flush then run in order on the worker after any byte tasks
        // already queued.
        stopSnapshotTicker();
        telnetExecutor.execute(() -> {
            if (telnetClient != null) {
                telnetClient.stop();
                telnetClient = null;
            }
            if (frameParser != null) {
                frameParser.flush();
            }
        });
    }

    public boolean isTelnetConnected() {
        return connected;
    }

    public interface AtSendCallback {
        void onResult(TelnetClient.SendResult result);
    }

    public void sendAtCommand(String command, AtSendCallback callback) {
        telnetExecutor.execute(() -> {
            TelnetClient.SendResult result = sendAtCommandOnWorker(command);
            if (callback != null) {
                // Results go to the main thread even though the send ran on the worker.
                mainHandler.post(() -> callback.onResult(result));
            }
        });
    }

    public void sendMacroSequence(List<String> lines, AtSendCallback callback) {
        telnetExecutor.execute(() -> {
            // A null or all-empty list reports SENT without sending anything.
            TelnetClient.SendResult last = TelnetClient.SendResult.SENT;
            if (lines != null) {
                for (int i = 0; i < lines.size(); i++) {
                    String line = lines.get(i);
                    // Empty lines are skipped without a pause, e.g. ["AT", "", "AT+X"] sends two
                    // lines with one 150 ms pause after the first.
                    if (line == null || line.isEmpty()) continue;
                    last = sendLineOnWorker(line);
                    // The first line that is not SENT ends the sequence, and its result is the one
                    // reported.
                    if (last != TelnetClient.SendResult.SENT) break;
                    if (i < lines.size() - 1) {
                        try {
                            // The sleep blocks the telnet worker, so incoming bytes and ticks wait
                            // until the sequence ends.
                            Thread.sleep(150L);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag before leaving the loop so the worker
                            // thread still sees it.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
            }
            if (callback != null) {
                TelnetClient.SendResult r = last;
                mainHandler.post(() -> callback.onResult(r));
            }
        });
    }

    /** Sends {@code S} as a raw line and anything else as an AT command; runs on the telnet worker. */
    private TelnetClient.SendResult sendLineOnWorker(String line) {
        if (AtCommands.STOP.equals(line)) {
            appendConsole(">> S\n");
            if (telnetClient == null) {
                appendConsole("!! telnet not started\n");
                return TelnetClient.SendResult.NOT_CONNECTED;
            }
            // The stop line goes out raw, without AT normalization.
            TelnetClient.SendResult result = telnetClient.sendRawLine(line);
            if (result != TelnetClient.SendResult.SENT) {
                appendConsole("!! send failed: " + result + "\n");
            }
            return result;
        }
        return sendAtCommandOnWorker(line);
    }

    private TelnetClient.SendResult sendAtCommandOnWorker(String command) {
        String normalized = AtCommandFormatter.normalize(command);
        // The console shows the normalized form, while the client is given the command as passed
        // in.
        appendConsole(">> " + normalized + "\n");
        if (telnetClient == null) {
            appendConsole("!! telnet not started\n");
            return TelnetClient.SendResult.NOT_CONNECTED;
        }
        TelnetClient.SendResult result = telnetClient.sendAtCommand(command);
        if (result != TelnetClient.SendResult.SENT) {
            appendConsole("!! send failed: " + result + "\n");
        }
        return result;
    }

    public synchronized String getConsoleLog() {
        return consoleLog.toString();
    }

    public synchronized void clearConsoleLog() {
        consoleLog.setLength(0);
    }

    private synchronized void appendConsole(String text) {
        consoleLog.append(text);
        // Drops the oldest characters, e.g. a length of 16,400 deletes the first 16 so exactly
        // 16,384 remain.
        if (consoleLog.length() > CONSOLE_MAX_CHARS) {
            consoleLog.delete(0, consoleLog.length() - CONSOLE_MAX_CHARS);
        }
    }

    public void setStatsListener(StatsListener listener) {
        this.statsListener = listener;
        // Replays the latest stats so a newly set listener shows current values right away.
        if (listener != null && lastStats != null) {
            mainHandler.post(() -> listener.onStatsUpdated(lastStats));
        }
    }

    public StatsExtractor.ExtractedStats getLastStats() {
        return lastStats;
    }

    public long getLastStatsAtMs() {
        return lastStatsAtMs;
    }

    private void onFrame(String frame) {
        StatsExtractor.ExtractedStats stats = statsExtractor.extract(frame);
        // Frames without radio data are neither stored, reported nor uploaded.
        if (!stats.hasRadioFrame()) return;

        lastStats = stats;
        lastStatsAtMs = System.currentTimeMillis();
        // Read once into a local so a concurrent setStatsListener cannot change the listener
        // between the null check and the post.
        StatsListener listener = statsListener;
        if (listener != null) {
            mainHandler.post(() -> listener.onStatsUpdated(stats));
        }

        // Latitude and longitude are null without a valid fix; the timestamp is Unix seconds with
        // a millisecond fraction.
        TelemetryPayload payload = new TelemetryPayload(
                settings.getOrCreateDeviceId(),
                phoneLabel(),
                validLat(),
                validLon(),
                stats.rssi,
                stats.rangeM,
                null,
                stats.metaJson,
                stats.role,
                System.currentTimeMillis() / 1000.0);
        uploadExecutor.execute(() -> uploadTelemetry(payload));
    }

    public void registerPresence() {
        // Sends a payload carrying only the device ID, label and timestamp, so the server learns
        // of the device without any measurement.
        uploadExecutor.execute(() -> {
            TelemetryPayload payload = new TelemetryPayload(
                    settings.getOrCreateDeviceId(),
                    phoneLabel(),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    System.currentTimeMillis() / 1000.0);
            uploadTelemetry(payload);
        });
    }

    private String phoneLabel() {
        String custom = settings.getDeviceLabel();
        // A custom label wins when non-blank; otherwise manufacturer and model are joined, and if
        // both are empty the label is null.
        if (custom != null && !custom.isBlank()) {
            return custom.trim();
        }
        String label = ((Build.MANUFACTURER != null ? Build.MANUFACTURER : "")
                + " "
                + (Build.MODEL != null ? Build.MODEL : "")).trim();
        return label.isEmpty() ? null : label;
    }

    private void uploadTelemetry(TelemetryPayload payload) {
        if (networkMonitor.isOnline()) {
            try {
                // A successful post also drains any backlog, since the server is reachable.
                serverApi.postTelemetry(payload);
                flushUploadQueue();
                return;
            } catch (Exception e) {
                Log.e(TAG, "upload failed", e);
                appendConsole("!! server upload: " + e.getMessage() + "\n");
            }
        }
        // Reached when offline or after a failed post, so a failed payload is queued rather than
        // lost.
        uploadQueue.enqueue(payload);
        int pending = uploadQueue.size();
        // Reports the backlog only at multiples of ten, e.g. at 10 and 20 but not 11.
        if (pending > 0 && pending % 10 == 0) {
            appendConsole("!! queued uploads: " + pending + "\n");
        }
    }

    private void flushUploadQueue() {
        if (!networkMonitor.isOnline()) {
            return;
        }
        int sent = uploadQueue.flushAll(serverApi);
        if (sent > 0) {
            appendConsole(">> uploaded " + sent + " queued frame(s)\n");
        }
    }

    @Override
    public void onConnected() {
        // Ticks begin one interval later, and by then the posted flag is normally set, so
        // tickSnapshot sees connected.
        mainHandler.post(() -> connected = true);
        startSnapshotTicker();
    }

    @Override
    public void onDisconnected() {
        stopSnapshotTicker();
        mainHandler.post(() -> connected = false);
    }

    private void startSnapshotTicker() {
        stopSnapshotTicker();
        // The scheduler thread only enqueues the tick onto the telnet worker, so the parser is
        // still touched from that one thread.
        snapshotFuture = snapshotScheduler.scheduleAtFixedRate(
                () -> telnetExecutor.execute(this::tickSnapshot),
                SNAPSHOT_INTERVAL_MS,
                SNAPSHOT_INTERVAL_MS,
                TimeUnit.MILLISECONDS);
    }

    private void stopSnapshotTicker() {
        if (snapshotFuture != null) {
            // False lets a tick already running finish instead of interrupting it.
            snapshotFuture.cancel(false);
            snapshotFuture = null;
        }
    }

    private void tickSnapshot() {
        if (frameParser != null && connected) {
            frameParser.emitSnapshot();
        }
    }

    @Override
    public void onBytes(byte[] data, int length) {
        // Copies the first length bytes before handing off, because the worker runs later and must
        // not depend on later changes to data.
        final byte[] copy = Arrays.copyOf(data, length);
        telnetExecutor.execute(() -> {
            // Each chunk is decoded on its own, so a multi-byte character split across chunks
            // appears as replacement characters in the console; the parser still gets the raw
            // bytes.
            appendConsole(new String(copy, StandardCharsets.UTF_8));
            if (frameParser != null) {
                frameParser.append(copy);
            }
        });
    }

    @Override
    public void onError(String message) {
        Log.w(TAG, "telnet: " + message);
        // Logged through the worker so the error line keeps its order relative to received bytes
        // in the console.
        telnetExecutor.execute(() -> appendConsole("!! " + message + "\n"));
    }

    /**
     * Feeds text straight to the parser without touching the console or needing a connection.
     */
    public void simulateChunk(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        telnetExecutor.execute(() -> {
            if (frameParser != null) {
                frameParser.append(bytes);
            }
        });
    }

    public ServerApi getServerApi() {
        return serverApi;
    }

    public String getDeviceId() {
        // Creates and stores an ID if none exists yet.
        return settings.getOrCreateDeviceId();
    }
}
