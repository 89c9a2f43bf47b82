package com.alvenex.loratester;

import java.util.Map;

/**
 * The latest stats the peer pushed with a {@code stats_push} command.
 */
public class PeerStatsCache {

    public static final class Snapshot {
        /** The peer's stats meta JSON. */
        public final String meta;
        public final String role;
        public final Double rssi;
        /** When the push arrived here, in epoch millis. */
        public final long atMs;

        Snapshot(String meta, String role, Double rssi, long atMs) {
            this.meta = meta;
            this.role = role;
            this.rssi = rssi;
            this.atMs = atMs;
        }
    }

    private volatile Snapshot snapshot;

    /** Null until the first push. */
    public Snapshot get() {
        return snapshot;
    }

    /** Takes the payload that StatsFragment.pushStatsToPeer sends. */
    public void put(Map<String, Object> payload) {
        if (payload == null) {
            return;
        }
        Object meta = payload.get("meta");
        Object role = payload.get("role");
        Object rssi = payload.get("rssi");
        snapshot = new Snapshot(
                meta != null ? meta.toString() : null,
                role != null ? role.toString() : null,
                rssi instanceof Number ? ((Number) rssi).doubleValue() : null,
                System.currentTimeMillis());
    }
}
