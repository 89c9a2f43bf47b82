/*
 * Tests RadioSnapshot.fromMeta, which reads radio fields from a meta JSON string and uses the
 * given role and RSSI only where the JSON lacks them. It also covers diff against an earlier
 * snapshot and how LoraStatsFormatter marks changed fields with a ▸ prefix.
 */
package com.alvenex.loratester.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvenex.loratester.telnet.LoraStatsFormatter;

import java.util.Set;

import org.junit.Test;

public class RadioSnapshotTest {

    @Test
    public void jsonValuesWinAndFallbacksFillOnlyWhatIsMissing() {
        // The JSON's role and rssi_dbm replace the fallbacks TX and -50.
        RadioSnapshot fromJson = RadioSnapshot.fromMeta("{\"role\":\"RX\",\"rssi_dbm\":-80,\"sf\":7}", "TX", -50.0);
        assertEquals("RX", fromJson.role);
        assertEquals(-80.0, fromJson.rssiDbm, 0);
        // spreading_factor given as the string "9" still parses to 9, while role and RSSI come
        // from the fallbacks.
        RadioSnapshot partial = RadioSnapshot.fromMeta("{\"spreading_factor\":\"9\"}", "TX", -50.0);
        assertEquals("TX", partial.role);
        assertEquals(-50.0, partial.rssiDbm, 0);
        assertEquals(Integer.valueOf(9), partial.sf);
        // Blank meta yields only the fallbacks, and sf stays null.
        RadioSnapshot blank = RadioSnapshot.fromMeta(" ", "RX", null);
        assertEquals("RX", blank.role);
        assertNull(blank.sf);
    }

    @Test
    public void malformedMetaKeepsOnlyTheFallbacks() {
        // An array, truncated JSON, an unparsable spreading factor and a nested object each
        // discard everything from the JSON, including a valid role.
        for (String bad : new String[]{"[1,2]", "{\"sf\":", "{\"spreading_factor\":\"x\",\"role\":\"RX\"}",
                "{\"fields\":{\"a\":{\"b\":1}}}"}) {
            RadioSnapshot snap = RadioSnapshot.fromMeta(bad, "TX", -60.0);
            assertEquals(bad, "TX", snap.role);
            assertEquals(-60.0, snap.rssiDbm, 0);
            assertNull(snap.sf);
            assertTrue(snap.extraFields.isEmpty());
        }
    }

    @Test
    public void diffReportsChangedKeysAndTheFormatterMarksThem() {
        RadioSnapshot before = RadioSnapshot.fromMeta("{\"role\":\"RX\",\"rssi_dbm\":-80,\"snr_db\":5,\"frequency_hz\":433000000,\"on_air_ms\":40}", null, null);
        RadioSnapshot after = RadioSnapshot.fromMeta("{\"role\":\"RX\",\"rssi_dbm\":-81,\"snr_db\":5,\"frequency_hz\":434000000,\"on_air_ms\":41}", null, null);
        Set<String> changed = after.diff(before);
        // on_air_ms also changes, from 40 to 41, yet only rssi and frequency are reported.
        assertEquals(Set.of("rssi", "frequency"), changed);
        // A diff against null reports nothing changed.
        assertTrue(after.diff(null).isEmpty());
        // formatDynamic lists RSSI and SNR and prefixes only the changed line.
        assertEquals("▸ RSSI: -81 dBm\nSNR: 5.0 dB", LoraStatsFormatter.formatDynamic(after, changed));
        // 434000000 Hz is shown as 434.0 MHz; the label is the Russian word for frequency.
        assertTrue(LoraStatsFormatter.formatStatic(after, changed).contains("▸ Частота: 434.0 MHz"));
    }
}
