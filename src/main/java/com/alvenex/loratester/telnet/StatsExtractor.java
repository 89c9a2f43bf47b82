/*
 * Turns one text frame into typed radio readings. extract normalizes the text, classifies it as
 * SEND or RECEIVE, and runs a fixed set of case-insensitive label patterns plus two configurable
 * ones for RSSI and range. It packs every value it finds into an insertion-ordered map and
 * serializes that map to JSON with Gson. Unrecognized "label: value" lines are gathered separately
 * under a "fields" key, and isStructuredLabel keeps labels that are already parsed out of that
 * map. The typed results and the JSON travel together in an immutable ExtractedStats, and an
 * extractor holds only compiled patterns, so one instance can be reused across frames.
 */
package com.alvenex.loratester.telnet;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts radio stats from a complete text frame (SEND/RECEIVE output from simulation).
 * Input should be a single frame — {@link TelnetFrameParser} emits these already joined.
 */
public class StatsExtractor {

    /**
     * Used only to serialize the meta map; LinkedHashMap insertion order becomes the JSON key
     * order.
     */
    private static final Gson GSON = new Gson();

    /**
     * Role codes derived from the frame type: SEND maps to TX and RECEIVE maps to RX.
     */
    public static final String ROLE_TX = "TX";
    public static final String ROLE_RX = "RX";

    /**
     * Multiline mode lets the header sit on any line and leading whitespace is allowed; \b keeps a
     * word such as "SENDER" from counting as a header.
     */
    private static final Pattern FRAME_SEND = Pattern.compile("(?m)^\\s*SEND\\b");
    private static final Pattern FRAME_RECEIVE = Pattern.compile("(?m)^\\s*RECEIVE\\b");

    /**
     * The numeric patterns accept an optional minus sign and decimal part, so "RSSI : -87.5"
     * yields -87.5; only the first match in the frame is used.
     */
    private static final Pattern POWER = Pattern.compile(
            "Power\\s*:\\s*(-?\\d+(?:\\.\\d+)?)", Pattern.CASE_INSENSITIVE);
    private static final Pattern RSSI = Pattern.compile(
            "RSSI\\s*:\\s*(-?\\d+(?:\\.\\d+)?)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern SNR = Pattern.compile(
            "SNR\\s*:\\s*(-?\\d+(?:\\.\\d+)?)", Pattern.CASE_INSENSITIVE);

    /**
     * Digits only, so "Frequency : 868100000" parses whole, while "868.1" would yield 868.
     */
    private static final Pattern FREQUENCY = Pattern.compile(
            "Frequency\\s*:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern SPREADING = Pattern.compile(
            "Spreading Factor\\s*:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    /**
     * [\d.]+ can capture strings such as "1.2.3" that fail Double parsing, which leaves the key
     * out of meta.
     */
    private static final Pattern BANDWIDTH = Pattern.compile(
            "Bandwidth\\s*:\\s*([\\d.]+)", Pattern.CASE_INSENSITIVE);
    /**
     * A colon must follow "Packet" directly (spaces aside), so "Packet Number : 5" and "Packet
     * Error : 1" do not match here.
     */
    private static final Pattern PACKET_TX = Pattern.compile(
            "Packet\\s*:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern PACKET_NUMBER = Pattern.compile(
            "Packet Number\\s*:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern PACKET_RECEIVE = Pattern.compile(
            "Packet Receive\\s*:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern PACKET_TOTAL = Pattern.compile(
            "Packet Total\\s*:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern PACKET_ERROR = Pattern.compile(
            "Packet Error\\s*:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern CRC_ERROR = Pattern.compile(
            "CRC Error\\s*:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern PREAMBLE_DETECTED = Pattern.compile(
            "Preamble Detected\\s*:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern HEADER_VALID = Pattern.compile(
            "Header Valid\\s*:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    /**
     * \S+ captures a single token, e.g. "4/5" from "Code Rate : 4/5"; a space ends the value.
     */
    private static final Pattern CODE_RATE = Pattern.compile(
            "Code Rate\\s*:\\s*(\\S+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern PREAMBLE_LENGTH = Pattern.compile(
            "Preamble Length\\s*:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern LOW_DATA_RATE = Pattern.compile(
            "Low Data Rate Opt\\s*:\\s*(\\S+)", Pattern.CASE_INSENSITIVE);
    /**
     * Needs the colon right after "CRC", so "CRC Error : 2" is left to CRC_ERROR; the captured
     * token is read as a boolean by matchBool.
     */
    private static final Pattern CRC = Pattern.compile(
            "CRC\\s*:\\s*(\\S+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern PAYLOAD_LENGTH = Pattern.compile(
            "Payload length\\s*:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern TX_TIMEOUT = Pattern.compile(
            "TX Timeout\\s*:\\s*([\\d.]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Captures the rest of the line, because . does not cross \n; "Payload length : 10" does not
     * match because a colon must follow "Payload".
     */
    private static final Pattern PAYLOAD = Pattern.compile(
            "Payload\\s*:\\s*(.+)", Pattern.CASE_INSENSITIVE);
    /**
     * Accepts both "On Air :" and "On Air Time :".
     */
    private static final Pattern ON_AIR = Pattern.compile(
            "On Air(?: Time)?\\s*:\\s*([\\d.]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern TX_SPEED = Pattern.compile(
            "TX Speed\\s*:\\s*([\\d.]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern RX_SPEED = Pattern.compile(
            "RX Speed\\s*:\\s*([\\d.]+)", Pattern.CASE_INSENSITIVE);
    /**
     * \b stops a match inside a longer word, so "UPPER : 3" is not read as PER.
     */
    private static final Pattern PER = Pattern.compile(
            "\\bPER\\s*:\\s*([\\d.]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern RX_QUALITY = Pattern.compile(
            "RX Quality\\s*:\\s*([\\d.]+)", Pattern.CASE_INSENSITIVE);

    /**
     * Both patterns are supplied by the caller, and group 1 must hold the number. rssiPattern is
     * only a fallback for RSSI, while rangePattern is the only source of rangeM.
     */
    private final Pattern rssiPattern;
    private final Pattern rangePattern;

    /**
     * Both expressions compile case-insensitive, and an invalid regex throws
     * PatternSyntaxException here. A pattern without a capture group makes group(1) throw
     * IndexOutOfBoundsException during extract.
     */
    public StatsExtractor(String rssiRegex, String rangeRegex) {
        this.rssiPattern = Pattern.compile(rssiRegex, Pattern.CASE_INSENSITIVE);
        this.rangePattern = Pattern.compile(rangeRegex, Pattern.CASE_INSENSITIVE);
    }

    /**
     * The defaults look for "rssi: <number>" and "range: <number>" in any letter case.
     */
    public static StatsExtractor withDefaults() {
        return new StatsExtractor(
                "rssi\\s*:\\s*(-?[\\d.]+)",
                "range\\s*:\\s*([\\d.]+)"
        );
    }

    /**
     * Worked example: "RECEIVE\nRSSI : -87.5\nSNR : 9\nMode : LoRa" gives frame RECEIVE, role RX,
     * rssi_dbm -87.5, snr_db 9.0 and fields {Mode=LoRa}, and the result's rssi is -87.5.
     */
    public ExtractedStats extract(String frame) {
        // Null or whitespace-only input returns stats with every value null, keeping the input as
        // rawFrame.
        if (frame == null || frame.isBlank()) {
            return empty(frame);
        }
        // All matching runs on the normalized text, with ANSI codes stripped and line breaks
        // unified to \n; the untouched input is what goes into rawFrame.
        String normalized = TelnetText.normalize(frame);

        String frameType = detectFrameType(normalized);
        String role = frameTypeToRole(frameType);

        Map<String, Object> meta = new LinkedHashMap<>();
        Map<String, String> fields = new LinkedHashMap<>();
        // The free-form labels are collected here but added to meta only after all structured
        // keys, so they appear near the end of the JSON.
        collectLabeledLines(normalized, fields);

        if (frameType != null) {
            meta.put("frame", frameType);
        }
        if (role != null) {
            meta.put("role", role);
        }

        // The fixed RSSI pattern wins; the configurable one is tried only when it finds nothing or
        // its number fails to parse.
        Double rssi = firstDouble(RSSI, normalized);
        if (rssi == null) {
            rssi = matchDouble(rssiPattern, normalized);
        }
        Double txPower = matchDouble(POWER, normalized);
        Double snr = matchDouble(SNR, normalized);

        if (rssi != null) {
            meta.put("rssi_dbm", rssi);
        }
        if (txPower != null) {
            meta.put("power_dbm", txPower);
        }
        if (snr != null) {
            meta.put("snr_db", snr);
        }

        putLong(meta, "frequency_hz", matchLong(FREQUENCY, normalized));
        putInt(meta, "spreading_factor", matchInt(SPREADING, normalized));
        putDouble(meta, "bandwidth_khz", matchDouble(BANDWIDTH, normalized));
        // "Packet Number" is preferred over a bare "Packet" line when both are present.
        Integer packetTx = matchInt(PACKET_NUMBER, normalized);
        if (packetTx == null) {
            packetTx = matchInt(PACKET_TX, normalized);
        }
        putInt(meta, "packet", packetTx);
        putString(meta, "payload", matchString(PAYLOAD, normalized));
        putDouble(meta, "on_air_ms", matchDouble(ON_AIR, normalized));
        putDouble(meta, "tx_pkt_per_s", matchDouble(TX_SPEED, normalized));
        putDouble(meta, "rx_pkt_per_s", matchDouble(RX_SPEED, normalized));
        putDouble(meta, "per_percent", matchDouble(PER, normalized));
        putDouble(meta, "rx_quality_percent", matchDouble(RX_QUALITY, normalized));
        putString(meta, "code_rate", matchString(CODE_RATE, normalized));
        putInt(meta, "preamble_length", matchInt(PREAMBLE_LENGTH, normalized));
        putString(meta, "low_data_rate_opt", matchString(LOW_DATA_RATE, normalized));
        // True only when the token after "CRC :" is "On" in any case; any other token gives false,
        // and with no CRC line the key is omitted.
        putBool(meta, "crc_enabled", matchBool(CRC, normalized));
        putInt(meta, "payload_length_bytes", matchInt(PAYLOAD_LENGTH, normalized));
        putDouble(meta, "tx_timeout_ms", matchDouble(TX_TIMEOUT, normalized));
        putInt(meta, "packet_receive", matchInt(PACKET_RECEIVE, normalized));
        putInt(meta, "packet_total", matchInt(PACKET_TOTAL, normalized));
        putInt(meta, "packet_error", matchInt(PACKET_ERROR, normalized));
        putInt(meta, "crc_error", matchInt(CRC_ERROR, normalized));
        putInt(meta, "preamble_detected", matchInt(PREAMBLE_DETECTED, normalized));
        putInt(meta, "header_valid", matchInt(HEADER_VALID, normalized));

        if (!fields.isEmpty()) {
            meta.put("fields", fields);
        }
        // Always added, as epoch seconds with a millisecond fraction (1234567 ms becomes
        // 1234.567).
        meta.put("stats_at", System.currentTimeMillis() / 1000d);

        Double range = matchDouble(rangePattern, normalized);
        // On a frame without RSSI, TX power fills the display value, so rssi may hold a power
        // reading while rssiDbm stays null.
        Double rssiForDisplay = rssi != null ? rssi : txPower;
        String metaJson = meta.isEmpty() ? null : GSON.toJson(meta);

        return new ExtractedStats(rssiForDisplay, range, frame, metaJson, frameType, role,
                txPower, rssi, snr);
    }

    /**
     * Splits on \n, which relies on the normalized text. Only the first colon separates label from
     * value, so "Time : 12:30" gives label "Time" and value "12:30". Lines with no colon, or with
     * a colon at the start, are skipped. A repeated label overwrites the earlier value but keeps
     * its first position.
     */
    private static void collectLabeledLines(String frame, Map<String, String> fields) {
        for (String line : frame.split("\n")) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            int colon = trimmed.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String label = trimmed.substring(0, colon).trim();
            String value = trimmed.substring(colon + 1).trim();
            if (label.isEmpty() || label.equalsIgnoreCase("SEND") || label.equalsIgnoreCase("RECEIVE")) {
                continue;
            }
            if (isStructuredLabel(label)) {
                continue;
            }
            fields.put(label, value);
        }
    }

    /**
     * Short names must match exactly, so "RSSI Avg" or "Power Level" stay in fields. Longer names
     * match as substrings, so "Packet Error Rate" is excluded too.
     */
    private static boolean isStructuredLabel(String label) {
        String n = label.toLowerCase(Locale.ROOT).trim();
        return n.equals("frequency") || n.equals("power") || n.equals("rssi")
                || n.equals("snr") || n.contains("spreading factor") || n.equals("bandwidth")
                || n.equals("packet") || n.contains("packet number") || n.equals("payload")
                || n.contains("packet receive") || n.contains("packet total")
                || n.contains("packet error") || n.contains("crc error")
                || n.contains("preamble detected") || n.contains("header valid")
                || n.contains("on air") || n.contains("tx speed") || n.contains("rx speed")
                || n.equals("per") || n.contains("rx quality") || n.contains("tx timeout")
                || n.contains("code rate") || n.contains("preamble length")
                || n.contains("low data rate") || n.equals("crc") || n.contains("payload length");
    }

    private static ExtractedStats empty(String frame) {
        return new ExtractedStats(null, null, frame, null, null, null, null, null, null);
    }

    /**
     * When both headers appear, the first two checks fail and SEND is returned.
     */
    private static String detectFrameType(String frame) {
        boolean send = FRAME_SEND.matcher(frame).find();
        boolean receive = FRAME_RECEIVE.matcher(frame).find();
        if (send && !receive) {
            return "SEND";
        }
        if (receive && !send) {
            return "RECEIVE";
        }
        if (send) {
            return "SEND";
        }
        if (receive) {
            return "RECEIVE";
        }
        return null;
    }

    private static String frameTypeToRole(String frameType) {
        if ("SEND".equals(frameType)) {
            return ROLE_TX;
        }
        if ("RECEIVE".equals(frameType)) {
            return ROLE_RX;
        }
        return null;
    }

    /**
     * Delegates to matchDouble, which already reads only the first match.
     */
    private static Double firstDouble(Pattern pattern, String text) {
        return matchDouble(pattern, text);
    }

    private static void putInt(Map<String, Object> meta, String key, Integer value) {
        if (value != null) {
            meta.put(key, value);
        }
    }

    private static void putLong(Map<String, Object> meta, String key, Long value) {
        if (value != null) {
            meta.put(key, value);
        }
    }

    private static void putDouble(Map<String, Object> meta, String key, Double value) {
        if (value != null) {
            meta.put(key, value);
        }
    }

    /**
     * Skips null and empty strings and stores the trimmed value.
     */
    private static void putString(Map<String, Object> meta, String key, String value) {
        if (value != null && !value.isEmpty()) {
            meta.put(key, value.trim());
        }
    }

    private static void putBool(Map<String, Object> meta, String key, Boolean value) {
        if (value != null) {
            meta.put(key, value);
        }
    }

    /**
     * Returns null when the pattern is absent, so the caller can leave the key out rather than
     * store false.
     */
    private static Boolean matchBool(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        if (!m.find()) {
            return null;
        }
        return "On".equalsIgnoreCase(m.group(1).trim());
    }

    /**
     * Reads only the first match; a capture that is not a valid number returns null instead of
     * throwing.
     */
    private static Double matchDouble(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        if (m.find()) {
            try {
                return Double.parseDouble(m.group(1).trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Parses as a long first and then narrows the result with intValue.
     */
    private static Integer matchInt(Pattern pattern, String text) {
        Long v = matchLong(pattern, text);
        return v != null ? v.intValue() : null;
    }

    /**
     * A digit string too long for a long raises NumberFormatException, which maps to null.
     */
    private static Long matchLong(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        if (m.find()) {
            try {
                return Long.parseLong(m.group(1).trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    private static String matchString(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        if (m.find()) {
            return m.group(1).trim();
        }
        return null;
    }

    /**
     * Immutable result of one extract call; any value not found in the frame is null.
     */
    public static final class ExtractedStats {
        /** Primary value for display: RSSI, or TX power when no RSSI was found. */
        public final Double rssi;
        /**
         * Value matched by the configured range pattern, or null.
         */
        public final Double rangeM;
        /**
         * The original input, before ANSI stripping or line-break changes.
         */
        public final String rawFrame;
        /**
         * JSON of the meta map; it includes stats_at and, when found, the frame type, role,
         * readings and free-form fields.
         */
        public final String metaJson;
        /**
         * "SEND", "RECEIVE" or null, chosen by detectFrameType.
         */
        public final String frameType;
        public final String role;
        public final Double txPowerDbm;
        /**
         * Holds only the RSSI reading, unlike rssi, which may fall back to TX power.
         */
        public final Double rssiDbm;
        public final Double snrDb;

        public ExtractedStats(Double rssi, Double rangeM, String rawFrame, String metaJson,
                              String frameType, String role,
                              Double txPowerDbm, Double rssiDbm, Double snrDb) {
            this.rssi = rssi;
            this.rangeM = rangeM;
            this.rawFrame = rawFrame;
            this.metaJson = metaJson;
            this.frameType = frameType;
            this.role = role;
            this.txPowerDbm = txPowerDbm;
            this.rssiDbm = rssiDbm;
            this.snrDb = snrDb;
        }

        /**
         * True when a SEND or RECEIVE header was found, even if no readings were parsed.
         */
        public boolean hasRadioFrame() {
            return frameType != null;
        }
    }
}
