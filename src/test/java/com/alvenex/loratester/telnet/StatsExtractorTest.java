/*
 * Checks that StatsExtractor turns a radio status block into ExtractedStats, and that
 * RadioSnapshot.fromExtracted maps those stats into typed snapshot fields. The first two tests
 * pass the extract result straight to fromExtracted, so their assertions cover both label parsing
 * and unit conversion. A custom extractor takes an RSSI regex and a range regex, which find values
 * the block labels do not name.
 */
package com.alvenex.loratester.telnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvenex.loratester.SettingsRepository;
import com.alvenex.loratester.model.RadioSnapshot;

import org.junit.Test;

public class StatsExtractorTest {

    /**
     * Transmitter block with plain LF line ends. Firmware is the one entry expected to land in
     * extraFields.
     */
    private static final String SEND = "SEND\nFrequency:         433000000 Hz\nPower:             22 dBm\n"
            + "Spreading Factor:  7\nBandwidth:         125 kHz\nCode Rate:         4/5\nPreamble Length:   8\n"
            + "Low Data Rate Opt: Off\nCRC:               On\nPayload length:    12\nTX Timeout:        3000 ms\n"
            + "On Air Time:       41.22 ms\nPacket Number:     15\nTX Speed:          1.00 pkt/s\n"
            + "Payload:           LoRa #000015\nFirmware:          v2\n";
    /**
     * Receiver block wrapped in ANSI bold codes with CRLF line ends, so the header must still be
     * found around escape codes. The lowercase range line is the one entry left for extraFields.
     */
    private static final String RECEIVE = "\u001b[1mRECEIVE\u001b[0m\r\nRSSI:              -87 dBm\r\n"
            + "SNR:               -9.5 dB\r\nPacket Receive:    12\r\nPacket Total:      13\r\nPacket Error:      1\r\n"
            + "CRC Error:         0\r\nPreamble Detected: 13\r\nHeader Valid:      13\r\nPER:               7.69 %\r\n"
            + "RX Quality:        92.3 %\r\nRX Speed:          0.98 pkt/s\r\nCRC:               Off\r\nrange: 1.5\r\n";

    @Test
    public void sendBlockGivesTheTransmitterSnapshot() {
        StatsExtractor.ExtractedStats stats = StatsExtractor.withDefaults().extract(SEND);
        assertEquals("SEND", stats.frameType);
        assertEquals("TX", stats.role);
        assertEquals(22.0, stats.txPowerDbm, 0);
        assertNull(stats.rssiDbm);
        // A TX block has no RSSI line, so rssiDbm stays null while rssi carries the transmit
        // power, 22.
        assertEquals(22.0, stats.rssi, 0);

        RadioSnapshot snap = RadioSnapshot.fromExtracted(stats);
        // 433000000 Hz divided by one million gives 433.0 MHz.
        assertEquals(433.0, snap.frequencyMhz, 0);
        assertEquals(Integer.valueOf(7), snap.sf);
        assertEquals(125.0, snap.bwKhz, 0);
        assertEquals(Integer.valueOf(15), snap.packet);
        assertEquals("LoRa #000015", snap.payload);
        assertEquals(41.22, snap.onAirMs, 0);
        assertEquals(1.0, snap.txPktPerS, 0);
        assertEquals(3000.0, snap.txTimeoutMs, 0);
        assertEquals("4/5", snap.codeRate);
        assertEquals(Boolean.TRUE, snap.crcEnabled);
        assertEquals(Integer.valueOf(12), snap.payloadLengthBytes);
        assertEquals("v2", snap.extraFields.get("Firmware"));
        assertEquals(1, snap.extraFields.size());
    }

    @Test
    public void receiveBlockGivesTheReceiverSnapshot() {
        StatsExtractor.ExtractedStats stats = StatsExtractor.withDefaults().extract(RECEIVE);
        assertEquals("RX", stats.role);
        assertEquals(-87.0, stats.rssiDbm, 0);
        assertEquals(-9.5, stats.snrDb, 0);
        // The range: 1.5 line fills rangeM and is still kept as an extra field below.
        assertEquals(1.5, stats.rangeM, 0);
        RadioSnapshot snap = RadioSnapshot.fromExtracted(stats);
        assertEquals(-87.0, snap.rssiDbm, 0);
        assertEquals(-9.5, snap.snrDb, 0);
        assertEquals(7.69, snap.perPercent, 0);
        assertEquals(92.3, snap.rxQualityPercent, 0);
        assertEquals(0.98, snap.rxPktPerS, 0);
        assertEquals(Integer.valueOf(12), snap.packetReceive);
        assertEquals(Integer.valueOf(13), snap.packetTotal);
        assertEquals(Integer.valueOf(1), snap.packetError);
        assertEquals(Integer.valueOf(0), snap.crcError);
        assertEquals(Integer.valueOf(13), snap.headerValid);
        assertEquals(Boolean.FALSE, snap.crcEnabled);
        assertEquals(java.util.Map.of("range", "1.5"), snap.extraFields);
    }

    @Test
    public void settingsRegexesFindRssiAndRangeTheBlockLabelsMiss() {
        String frame = "RECEIVE\nsignal -101.5 dBm\nrange 2.25 km";
        // The first argument is the RSSI pattern and the second the range pattern. The default
        // range pattern reads 2.25 from "range 2.25 km", and the value is stored with no km
        // conversion.
        StatsExtractor custom = new StatsExtractor("signal\\s+(-?[\\d.]+)", SettingsRepository.DEFAULT_RANGE_REGEX);
        StatsExtractor.ExtractedStats stats = custom.extract(frame);
        assertEquals(-101.5, stats.rssiDbm, 0);
        assertEquals(2.25, stats.rangeM, 0);
        // With the default patterns the signal line matches nothing, so rssi is null.
        assertNull(StatsExtractor.withDefaults().extract(frame).rssi);
    }

    @Test
    public void textWithoutABlockHeaderIsNoRadioFrame() {
        // Text with no SEND or RECEIVE header gives no radio frame, even when it names a role or
        // is blank.
        assertFalse(StatsExtractor.withDefaults().extract("OK\r\nROLE=TX").hasRadioFrame());
        assertFalse(StatsExtractor.withDefaults().extract("  ").hasRadioFrame());
    }
}
