/*
 * Checks how PeerDevices.resolve picks a peer from a device list and the local id. The peer is the
 * other device with the newest last_seen. The Result reports ok, an error text and whether both
 * sides count as online.
 */
package com.alvenex.loratester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvenex.loratester.api.DeviceInfo;

import java.util.List;

import org.junit.Test;

public class PeerDevicesTest {

    /**
     * Builds a device whose last_seen is secondsAgo before now, in epoch seconds as a double. So 1
     * means just heard and 600 means ten minutes old.
     */
    private static DeviceInfo device(String id, double secondsAgo) {
        DeviceInfo d = new DeviceInfo();
        d.device_id = id;
        d.last_seen = System.currentTimeMillis() / 1000.0 - secondsAgo;
        return d;
    }

    @Test
    public void thePeerIsTheOtherDeviceHeardFromLast() {
        // "new" (5 s ago) wins over "old" (30 s ago), and "me" is skipped even though it is the
        // freshest.
        PeerDevices.Result r = PeerDevices.resolve(List.of(device("old", 30), device("me", 1), device("new", 5)), "me");
        assertEquals("new", r.peerId);
        assertNull(r.error);
        assertTrue(r.ok());
        assertTrue(r.bothOnline());
    }

    @Test
    public void noOtherDeviceIsAnErrorAndStaleDevicesAreNotOnline() {
        PeerDevices.Result alone = PeerDevices.resolve(List.of(device("me", 1)), "me");
        assertFalse(alone.ok());
        assertNotNull(alone.error);
        assertFalse(PeerDevices.resolve(null, "me").ok());
        // A peer last heard 600 s ago is still found, but it is not online, so bothOnline is
        // false.
        assertFalse(PeerDevices.resolve(List.of(device("me", 1), device("peer", 600)), "me").bothOnline());
        // When the local id is absent from the list, bothOnline is false even though a peer was
        // found, as the next line confirms.
        assertFalse(PeerDevices.resolve(List.of(device("peer", 1)), "me").bothOnline());
        assertTrue(PeerDevices.resolve(List.of(device("peer", 1)), "me").ok());
    }
}
