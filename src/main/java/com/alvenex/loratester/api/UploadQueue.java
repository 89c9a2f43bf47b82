/*
 * Keeps telemetry payloads in an in-memory list mirrored to a JSON file in the app's internal
 * files directory, capped at 500 entries with the oldest dropped first. enqueue appends to the
 * list and rewrites the file. flushAll posts items in order through ServerApi.postTelemetry and
 * removes each one only after its post succeeds. The list is loaded once in the constructor, and
 * the public methods synchronize on the queue instance, so a flush holds the lock for its whole
 * run of network calls and blocks concurrent enqueues.
 */
package com.alvenex.loratester.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Оффлайн-очередь телеметрии.
 * Файл: internal/files/telemetry_upload_queue.json
 */
public class UploadQueue {

    private static final String TAG = "UploadQueue";
    private static final int MAX_ITEMS = 500;
    private static final String FILE_NAME = "telemetry_upload_queue.json";
    private static final Gson GSON = new Gson();
    private static final Type LIST_TYPE = new TypeToken<List<QueuedItem>>() {}.getType();

    private final File queueFile;
    private final List<QueuedItem> items = new ArrayList<>();
    /** Последний meta — дедуп только для подряд идущих дублей. */
    private String lastMeta;

    public UploadQueue(Context context) {
        this.queueFile = new File(context.getFilesDir(), FILE_NAME);
        // The file is read on the constructing thread before the queue can be used.
        load();
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized void enqueue(TelemetryPayload payload) {
        if (payload == null) {
            return;
        }
        // A null meta never matches, so payloads without meta are always queued; metas A, A, B, A
        // queue as A, B, A.
        if (payload.meta != null && payload.meta.equals(lastMeta)) {
            return;
        }
        lastMeta = payload.meta;
        items.add(QueuedItem.from(payload));
        // Trimmed before persisting, so the file never holds more than MAX_ITEMS entries.
        trim();
        persist();
    }

    public synchronized int flushAll(ServerApi api) {
        if (api == null || items.isEmpty()) {
            return 0;
        }
        int sent = 0;
        Iterator<QueuedItem> it = items.iterator();
        // Stops at the first failure so that later items are never sent ahead of an earlier one;
        // the failed item and everything after it stay queued for the next flush.
        while (it.hasNext()) {
            QueuedItem item = it.next();
            try {
                api.postTelemetry(item.toPayload());
                it.remove();
                sent++;
            } catch (Exception e) {
                Log.w(TAG, "flush stopped at " + sent + " sent", e);
                break;
            }
        }
        // The file is rewritten only when at least one item was removed.
        if (sent > 0) {
            persist();
        }
        return sent;
    }

    private void trim() {
        // Drops from the head, where the oldest entries sit; with 501 items, the first one
        // enqueued is removed.
        while (items.size() > MAX_ITEMS) {
            items.remove(0);
        }
    }

    @SuppressWarnings("unchecked")
    private void load() {
        if (!queueFile.exists()) {
            return;
        }
        try (FileReader reader = new FileReader(queueFile)) {
            // A file holding JSON null yields null and leaves the list as it is; a read or parse
            // error is only logged.
            List<QueuedItem> loaded = GSON.fromJson(reader, LIST_TYPE);
            if (loaded != null) {
                items.clear();
                items.addAll(loaded);
                trim();
            }
        } catch (Exception e) {
            Log.w(TAG, "load queue failed", e);
        }
    }

    private void persist() {
        // Overwrites the whole file each time; a write failure is only logged, so the list and the
        // file can differ until the next successful persist.
        try (FileWriter writer = new FileWriter(queueFile)) {
            GSON.toJson(items, writer);
        } catch (Exception e) {
            Log.w(TAG, "persist queue failed", e);
        }
    }

    /**
     * Equality uses deviceId, meta and ts only.
     */
    static final class QueuedItem {
        /**
         * Plain mutable copy of every TelemetryPayload field, in the shape stored in the queue
         * file.
         */
        String deviceId;
        String deviceLabel;
        Double lat;
        Double lon;
        Double rssi;
        Double rangeM;
        String rawFrame;
        String meta;
        String role;
        Double ts;

        static QueuedItem from(TelemetryPayload p) {
            QueuedItem q = new QueuedItem();
            q.deviceId = p.deviceId;
            q.deviceLabel = p.deviceLabel;
            q.lat = p.lat;
            q.lon = p.lon;
            q.rssi = p.rssi;
            q.rangeM = p.rangeM;
            q.rawFrame = p.rawFrame;
            q.meta = p.meta;
            q.role = p.role;
            q.ts = p.ts;
            return q;
        }

        TelemetryPayload toPayload() {
            return new TelemetryPayload(
                    deviceId, deviceLabel, lat, lon, rssi, rangeM, rawFrame, meta, role, ts);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof QueuedItem)) {
                return false;
            }
            QueuedItem other = (QueuedItem) o;
            return Objects.equals(deviceId, other.deviceId)
                    && Objects.equals(meta, other.meta)
                    && Objects.equals(ts, other.ts);
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares, keeping the two consistent.
            return Objects.hash(deviceId, meta, ts);
        }
    }
}
