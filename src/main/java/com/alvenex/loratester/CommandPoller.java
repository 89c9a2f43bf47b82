package com.alvenex.loratester;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alvenex.loratester.api.DeviceCommand;
import com.alvenex.loratester.api.PairedTrackSession;
import com.alvenex.loratester.api.ServerApi;
import com.alvenex.loratester.track.TrackRecorder;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Device-to-device coordination through the server. Polls this device's pending commands
 * ({@code macro} lines go to the local radio, {@code stats_push} fills the peer stats cache) and
 * the active paired-track session, and posts commands and sessions for the peer.
 *
 * Threading: polling, posting and all paired-session state live on one scheduler thread;
 * callbacks for the UI are posted to the main thread.
 */
public class CommandPoller {

    private static final String TAG = "CommandPoller";
    private static final long POLL_MS = 2_000L;
    public static final String KIND_MACRO = "macro";
    public static final String KIND_STATS_PUSH = "stats_push";
    private static final Gson GSON = new Gson();

    public interface ErrorCallback {
        void onError(String message);
    }

    private final Context appContext;
    private final TelemetryUploader uploader;
    private final TrackRecorder trackRecorder;
    private final PeerStatsCache peerStatsCache;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "CommandPoller");
        t.setDaemon(true);
        return t;
    });
    private boolean started;

    /** The paired session this device joined; -1 before the first one. */
    private long joinedSessionId = -1;
    private boolean startRequested;
    private boolean sessionRecording;
    private boolean acked;

    public CommandPoller(Context context, TelemetryUploader uploader, TrackRecorder trackRecorder,
                         PeerStatsCache peerStatsCache) {
        this.appContext = context.getApplicationContext();
        this.uploader = uploader;
        this.trackRecorder = trackRecorder;
        this.peerStatsCache = peerStatsCache;
        trackRecorder.setPairedListener(new TrackRecorder.Listener() {
            @Override
            public void onStateChanged(boolean recording, int pointCount, long trackId) {
                scheduler.execute(() -> onRecorderState(recording, trackId));
            }

            @Override
            public void onError(String message) {
                scheduler.execute(CommandPoller.this::onRecorderError);
            }
        });
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        scheduler.scheduleWithFixedDelay(this::pollOnce, 0, POLL_MS, TimeUnit.MILLISECONDS);
    }

    /** Blocking; call off the main thread. */
    public void postMacroToPeer(String peerId, List<String> lines) throws IOException {
        Map<String, Object> payload = new HashMap<>();
        payload.put("lines", new ArrayList<>(lines));
        uploader.getServerApi().postCommand(uploader.getDeviceId(), peerId, KIND_MACRO, payload);
    }

    /** Returns at once; a failed post is only logged. */
    public void postCommandToPeer(String peerId, String kind, Map<String, Object> payload) {
        scheduler.execute(() -> {
            try {
                uploader.getServerApi().postCommand(uploader.getDeviceId(), peerId, kind, payload);
            } catch (Exception e) {
                Log.w(TAG, "post " + kind + " failed", e);
            }
        });
    }

    /**
     * Asks the server for a paired session with the peer. Both callbacks run on the main thread.
     */
    public void startPairedTrack(Runnable onStarted, ErrorCallback onError) {
        scheduler.execute(() -> {
            try {
                ServerApi api = uploader.getServerApi();
                String self = uploader.getDeviceId();
                PeerDevices.Result peer = PeerDevices.resolve(api.getDevices(), self);
                if (!peer.ok()) {
                    String msg = appContext.getString(R.string.track_paired_need_two);
                    mainHandler.post(() -> onError.onError(msg));
                    return;
                }
                Map<String, Object> body = new HashMap<>();
                body.put("initiator", self);
                body.put("device_a", self);
                body.put("device_b", peer.peerId);
                api.startPairedTrack(body);
                mainHandler.post(onStarted);
                pollOnce();
            } catch (Exception e) {
                String msg = e.getMessage() != null ? e.getMessage() : e.toString();
                mainHandler.post(() -> onError.onError(msg));
            }
        });
    }

    private void pollOnce() {
        ServerApi api = uploader.getServerApi();
        try {
            List<DeviceCommand> commands = api.pollPendingCommands(uploader.getDeviceId());
            if (commands != null) {
                for (DeviceCommand c : commands) {
                    handleCommand(c);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "poll commands failed: " + e.getMessage());
        }
        try {
            handleSession(toSession(api.getActivePairedTrack()));
        } catch (Exception e) {
            Log.w(TAG, "poll paired session failed: " + e.getMessage());
        }
    }

    private void handleCommand(DeviceCommand c) {
        if (KIND_MACRO.equals(c.kind)) {
            Object lines = c.payload != null ? c.payload.get("lines") : null;
            if (lines instanceof List) {
                List<String> macro = new ArrayList<>();
                for (Object line : (List<?>) lines) {
                    macro.add(String.valueOf(line));
                }
                uploader.sendMacroSequence(macro, null);
            }
        } else if (KIND_STATS_PUSH.equals(c.kind)) {
            peerStatsCache.put(c.payload);
        } else {
            Log.w(TAG, "unknown command kind " + c.kind);
        }
    }

    /** The active session from GET/POST paired-tracks: {"session": {...}} or {"session": null}. */
    static PairedTrackSession toSession(Map<String, Object> response) {
        Object session = response != null ? response.get("session") : null;
        return session instanceof Map ? GSON.fromJson(GSON.toJsonTree(session), PairedTrackSession.class) : null;
    }

    /** Joins a new session that names this device, and starts recording at its start time. */
    private void handleSession(PairedTrackSession s) {
        String self = uploader.getDeviceId();
        if (s == null || s.id == joinedSessionId || !"active".equals(s.status)
                || !(self.equals(s.device_a) || self.equals(s.device_b))) {
            return;
        }
        joinedSessionId = s.id;
        startRequested = false;
        sessionRecording = false;
        acked = false;
        // start_at and server_time are both server clock, so the delay holds whatever this
        // device's clock says.
        long delayMs = Math.max(0L, Math.round((s.start_at - s.server_time) * 1000d));
        long sessionId = s.id;
        scheduler.schedule(() -> startRecordingFor(sessionId), delayMs, TimeUnit.MILLISECONDS);
    }

    private void startRecordingFor(long sessionId) {
        if (sessionId != joinedSessionId) {
            return;
        }
        startRequested = true;
        if (trackRecorder.isRecording()) {
            onRecorderState(true, trackRecorder.getTrackId());
        } else {
            trackRecorder.start();
        }
    }

    /** Acknowledges the track id once the server knows it; stopping the track ends the session. */
    private void onRecorderState(boolean recording, long trackId) {
        if (!startRequested) {
            return;
        }
        if (recording) {
            sessionRecording = true;
            if (!acked && trackId > 0) {
                try {
                    uploader.getServerApi().ackPairedTrack(joinedSessionId, uploader.getDeviceId(), trackId);
                    acked = true;
                } catch (Exception e) {
                    Log.w(TAG, "ack paired track failed: " + e.getMessage());
                }
            }
        } else if (sessionRecording) {
            cancelSession();
        }
    }

    /** A recording that failed to start for the session ends the session. */
    private void onRecorderError() {
        if (startRequested && !sessionRecording && !trackRecorder.isRecording()) {
            cancelSession();
        }
    }

    private void cancelSession() {
        startRequested = false;
        sessionRecording = false;
        try {
            uploader.getServerApi().cancelPairedTrack(joinedSessionId);
        } catch (Exception e) {
            Log.w(TAG, "cancel paired track failed: " + e.getMessage());
        }
    }
}
