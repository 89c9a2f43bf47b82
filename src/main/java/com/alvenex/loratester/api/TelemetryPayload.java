/*
 * Immutable telemetry record that ServerApi.postTelemetry turns into a JSON body and that
 * UploadQueue copies into its stored QueuedItem form and back. Boxed fields let any reading be
 * absent, and postTelemetry leaves null fields out of the body.
 */
package com.alvenex.loratester.api;

/**
 * Тело POST /api/telemetry и элемент offline-очереди.
 */
public class TelemetryPayload {
    public final String deviceId;
    public final String deviceLabel;
    public final Double lat;
    public final Double lon;
    public final Double rssi;
    public final Double rangeM;
    public final String rawFrame;
    public final String meta;
    public final String role;
    public final Double ts;

    /**
     * Leaves deviceLabel null.
     */
    public TelemetryPayload(String deviceId, Double lat, Double lon, Double rssi, Double rangeM,
            String rawFrame, String meta, String role, Double ts) {
        this(deviceId, null, lat, lon, rssi, rangeM, rawFrame, meta, role, ts);
    }

    /**
     * Stores every value as given, with no checks; the shorter constructor delegates here with a
     * null label.
     */
    public TelemetryPayload(String deviceId, String deviceLabel, Double lat, Double lon, Double rssi,
            Double rangeM, String rawFrame, String meta, String role, Double ts) {
        this.deviceId = deviceId;
        this.deviceLabel = deviceLabel;
        this.lat = lat;
        this.lon = lon;
        this.rssi = rssi;
        this.rangeM = rangeM;
        this.rawFrame = rawFrame;
        this.meta = meta;
        this.role = role;
        this.ts = ts;
    }
}
