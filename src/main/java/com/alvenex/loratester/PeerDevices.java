package com.alvenex.loratester;

import com.alvenex.loratester.api.DeviceInfo;

import java.util.List;

/**
 * Picks this device's peer from the server's device list: the other device heard from most
 * recently.
 */
public final class PeerDevices {

    /** A device counts as online when the server heard from it within this many seconds. */
    static final double ONLINE_WINDOW_S = 120d;

    private PeerDevices() {
    }

    public static final class Result {
        public final String peerId;
        /** Set when there is no peer. */
        public final String error;
        private final boolean selfOnline;
        private final boolean peerOnline;

        Result(String peerId, String error, boolean selfOnline, boolean peerOnline) {
            this.peerId = peerId;
            this.error = error;
            this.selfOnline = selfOnline;
            this.peerOnline = peerOnline;
        }

        public boolean ok() {
            return peerId != null;
        }

        public boolean bothOnline() {
            return ok() && selfOnline && peerOnline;
        }
    }

    public static Result resolve(List<DeviceInfo> devices, String selfId) {
        DeviceInfo self = null;
        DeviceInfo peer = null;
        if (devices != null) {
            for (DeviceInfo d : devices) {
                if (d == null || d.device_id == null) {
                    continue;
                }
                if (d.device_id.equals(selfId)) {
                    self = d;
                } else if (peer == null || d.last_seen > peer.last_seen) {
                    peer = d;
                }
            }
        }
        if (peer == null) {
            return new Result(null, "no peer device", false, false);
        }
        double now = System.currentTimeMillis() / 1000d;
        return new Result(peer.device_id, null, isOnline(self, now), isOnline(peer, now));
    }

    private static boolean isOnline(DeviceInfo d, double nowS) {
        return d != null && nowS - d.last_seen <= ONLINE_WINDOW_S;
    }
}
