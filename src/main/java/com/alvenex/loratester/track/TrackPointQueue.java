/*
 * Keeps one snapshot of the recording state and its buffered points as a single JSON file in the
 * app's files directory, written and read with Gson. save turns the caller's point maps into typed
 * PendingPoint records and overwrites the whole file. load reads the file back, or returns null
 * when it is missing, empty or unreadable. clear deletes it, and toMap turns stored points back
 * into maps for a caller's buffer. load, save and clear are synchronized on the queue instance, so
 * they never interleave.
 */
package com.alvenex.loratester.track;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Local persistence for the recording state and buffered track points.
 */
public class TrackPointQueue {

    private static final String TAG = "TrackPointQueue";
    private static final String FILE_NAME = "track_pending_points.json";
    private static final Gson GSON = new Gson();
    private static final Type SNAPSHOT_TYPE = new TypeToken<Snapshot>() {}.getType();

    private final File queueFile;

    public TrackPointQueue(Context context) {
        this.queueFile = new File(context.getFilesDir(), FILE_NAME);
    }

    public synchronized Snapshot load() {
        // No file means there is nothing to restore, and callers treat null as "no snapshot".
        if (!queueFile.exists()) return null;
        try (FileReader reader = new FileReader(queueFile)) {
            Snapshot s = GSON.fromJson(reader, SNAPSHOT_TYPE);
            // Gson returns null when the reader is already at end of input, as with an empty file.
            if (s == null) return null;
            // A stored "pending": null would overwrite the field default, so it is replaced here
            // and callers can iterate without a null check.
            if (s.pending == null) s.pending = new ArrayList<>();
            return s;
        } catch (Exception e) {
            Log.w(TAG, "load failed", e);
            return null;
        }
    }

    public synchronized void save(String deviceId, long trackId, boolean recording, boolean pendingSync,
                                  int totalPoints, double startedAt, List<Map<String, Object>> pending) {
        Snapshot s = new Snapshot();
        s.deviceId = deviceId;
        s.trackId = trackId;
        s.recording = recording;
        s.pendingSync = pendingSync;
        s.totalPoints = totalPoints;
        s.startedAt = startedAt;
        // A new list is built on each call, and a null pending argument is stored as an empty
        // list.
        s.pending = new ArrayList<>();
        if (pending != null) {
            for (Map<String, Object> p : pending) {
                s.pending.add(PendingPoint.fromMap(p));
            }
        }
        persist(s);
    }

    public synchronized void clear() {
        if (queueFile.exists() && !queueFile.delete()) {
            Log.w(TAG, "clear failed");
        }
    }

    /**
     * FileWriter truncates the file and Gson writes the full snapshot again on each call; failures
     * are only logged, and the caller is not told.
     */
    private void persist(Snapshot snapshot) {
        try (FileWriter writer = new FileWriter(queueFile)) {
            GSON.toJson(snapshot, writer);
        } catch (Exception e) {
            Log.w(TAG, "persist failed", e);
        }
    }

    public static final class Snapshot {
        public String deviceId;
        /**
         * The default of -1 stands for "no track" and applies when the JSON has no trackId key.
         */
        public long trackId = -1;
        public boolean recording;
        public boolean pendingSync;
        public int totalPoints;
        public double startedAt;
        public List<PendingPoint> pending = new ArrayList<>();
    }

    public static final class PendingPoint {
        public double ts;
        public double lat;
        public double lon;
        public Double altitude_gps;
        public Double rssi;
        public String role;
        public String meta;

        /**
         * Missing or non-numeric ts, lat and lon become 0. altitude_gps and rssi are kept only
         * when they are Numbers, so an rssi of "-90" given as a String is dropped. role and meta
         * keep any non-null value, converted with String.valueOf.
         */
        static PendingPoint fromMap(Map<String, Object> m) {
            PendingPoint p = new PendingPoint();
            p.ts = toDouble(m.get("ts"));
            p.lat = toDouble(m.get("lat"));
            p.lon = toDouble(m.get("lon"));
            Object alt = m.get("altitude_gps");
            if (alt instanceof Number) p.altitude_gps = ((Number) alt).doubleValue();
            Object rssi = m.get("rssi");
            if (rssi instanceof Number) p.rssi = ((Number) rssi).doubleValue();
            Object role = m.get("role");
            if (role != null) p.role = String.valueOf(role);
            Object meta = m.get("meta");
            if (meta != null) p.meta = String.valueOf(meta);
            return p;
        }

        /**
         * ts, lat and lon are always written, while optional keys appear only when they are
         * non-null, so numeric optional values come back under the same keys they had in fromMap.
         */
        Map<String, Object> toMap() {
            Map<String, Object> m = new HashMap<>();
            m.put("ts", ts);
            m.put("lat", lat);
            m.put("lon", lon);
            if (altitude_gps != null) m.put("altitude_gps", altitude_gps);
            if (rssi != null) m.put("rssi", rssi);
            if (role != null) m.put("role", role);
            if (meta != null) m.put("meta", meta);
            return m;
        }

        private static double toDouble(Object o) {
            if (o instanceof Number) return ((Number) o).doubleValue();
            return 0;
        }
    }
}
