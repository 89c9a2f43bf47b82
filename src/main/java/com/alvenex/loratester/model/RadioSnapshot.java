/*
 * Turns the meta JSON carried by StatsExtractor output into an immutable set of typed radio
 * readings, and reports which readings differ between two snapshots. fromExtracted passes the
 * JSON, role and RSSI to fromMeta. fromMeta reads each known key through small typed helpers and
 * collects unrecognised entries of the nested fields object into extraFields. When the JSON is
 * blank or fails to parse, it falls back to a snapshot holding only role and RSSI. diff is called
 * on the newer snapshot with the older one and returns short change keys.
 */
package com.alvenex.loratester.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alvenex.loratester.telnet.StatsExtractor;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Structured radio stats parsed from meta JSON, with diffing.
 */
public final class RadioSnapshot {

    /**
     * Every reading is boxed and may be null, meaning the key was absent, JSON null or not a
     * primitive. Frequency is stored in MHz although the JSON carries Hz.
     */
    public final String role;
    public final String frame;
    public final Double frequencyMhz;
    public final Integer sf;
    public final Double bwKhz;
    public final Double powerDbm;
    public final Double rssiDbm;
    public final Double snrDb;
    public final Integer packet;
    public final String payload;
    public final Double onAirMs;
    public final Double txPktPerS;
    public final Double rxPktPerS;
    public final Double perPercent;
    public final Double rxQualityPercent;
    public final String codeRate;
    public final Integer preambleLength;
    public final String lowDataRateOpt;
    public final Boolean crcEnabled;
    public final Integer payloadLengthBytes;
    public final Double txTimeoutMs;
    public final Integer packetReceive;
    public final Integer packetTotal;
    public final Integer packetError;
    public final Integer crcError;
    public final Integer preambleDetected;
    public final Integer headerValid;
    /**
     * Holds the leftover labelled values from the JSON fields object whose labels match none of
     * the typed readings, kept in JSON order.
     */
    public final Map<String, String> extraFields;

    public RadioSnapshot(String role, String frame, Double frequencyMhz, Integer sf, Double bwKhz,
                         Double powerDbm, Double rssiDbm, Double snrDb, Integer packet, String payload,
                         Double onAirMs, Double txPktPerS, Double rxPktPerS, Double perPercent,
                         Double rxQualityPercent, String codeRate, Integer preambleLength,
                         String lowDataRateOpt, Boolean crcEnabled, Integer payloadLengthBytes,
                         Double txTimeoutMs, Integer packetReceive, Integer packetTotal,
                         Integer packetError, Integer crcError, Integer preambleDetected,
                         Integer headerValid, Map<String, String> extraFields) {
        this.role = role;
        this.frame = frame;
        this.frequencyMhz = frequencyMhz;
        this.sf = sf;
        this.bwKhz = bwKhz;
        this.powerDbm = powerDbm;
        this.rssiDbm = rssiDbm;
        this.snrDb = snrDb;
        this.packet = packet;
        this.payload = payload;
        this.onAirMs = onAirMs;
        this.txPktPerS = txPktPerS;
        this.rxPktPerS = rxPktPerS;
        this.perPercent = perPercent;
        this.rxQualityPercent = rxQualityPercent;
        this.codeRate = codeRate;
        this.preambleLength = preambleLength;
        this.lowDataRateOpt = lowDataRateOpt;
        this.crcEnabled = crcEnabled;
        this.payloadLengthBytes = payloadLengthBytes;
        this.txTimeoutMs = txTimeoutMs;
        this.packetReceive = packetReceive;
        this.packetTotal = packetTotal;
        this.packetError = packetError;
        this.crcError = crcError;
        this.preambleDetected = preambleDetected;
        this.headerValid = headerValid;
        // A null map becomes an empty immutable map, so readers never need to null-check
        // extraFields.
        this.extraFields = extraFields != null ? extraFields : Map.of();
    }

    public static RadioSnapshot empty() {
        return new RadioSnapshot(
                null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, Map.of());
    }

    public static RadioSnapshot fromMeta(String metaJson, String roleFallback, Double rssiFallback) {
        if (metaJson == null || metaJson.isBlank()) {
            // With no JSON, whatever the caller already knows about role and RSSI is still kept.
            // The plain empty snapshot is returned only when both are null.
            if (roleFallback != null || rssiFallback != null) {
                return new RadioSnapshot(roleFallback, null, null, null, null, null, rssiFallback,
                        null, null, null, null, null, null, null, null, null, null, null, null,
                        null, null, null, null, null, null, null, null, Map.of());
            }
            return empty();
        }
        try {
            // getAsJsonObject throws for a top-level array or primitive, which lands in the catch
            // below just as a syntax error does.
            JsonObject o = JsonParser.parseString(metaJson).getAsJsonObject();
            String role = text(o, "role");
            // JSON values take precedence. The fallbacks fill only keys that the JSON lacks or
            // sets to null.
            if (role == null) role = roleFallback;
            Double rssi = dbl(o, "rssi_dbm");
            if (rssi == null) rssi = rssiFallback;
            Map<String, String> extra = new LinkedHashMap<>();
            JsonElement fieldsEl = o.get("fields");
            if (fieldsEl != null && fieldsEl.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : fieldsEl.getAsJsonObject().entrySet()) {
                    String label = e.getKey();
                    // Labels already covered by a typed field are skipped so they do not appear
                    // twice. Every other entry is kept in its string form.
                    if (isKnownFieldLabel(label)) continue;
                    // getAsString throws for a nested object or null value. That aborts the whole
                    // parse into the fallback snapshot, not just this one entry.
                    extra.put(label, e.getValue().getAsString());
                }
            }
            return new RadioSnapshot(
                    role,
                    text(o, "frame"),
                    hzToMhz(lng(o, "frequency_hz")),
                    integer(o, "spreading_factor"),
                    dbl(o, "bandwidth_khz"),
                    dbl(o, "power_dbm"),
                    rssi,
                    dbl(o, "snr_db"),
                    integer(o, "packet"),
                    text(o, "payload"),
                    dbl(o, "on_air_ms"),
                    dbl(o, "tx_pkt_per_s"),
                    dbl(o, "rx_pkt_per_s"),
                    dbl(o, "per_percent"),
                    dbl(o, "rx_quality_percent"),
                    text(o, "code_rate"),
                    integer(o, "preamble_length"),
                    text(o, "low_data_rate_opt"),
                    bool(o, "crc_enabled"),
                    integer(o, "payload_length_bytes"),
                    dbl(o, "tx_timeout_ms"),
                    integer(o, "packet_receive"),
                    integer(o, "packet_total"),
                    integer(o, "packet_error"),
                    integer(o, "crc_error"),
                    integer(o, "preamble_detected"),
                    integer(o, "header_valid"),
                    extra);
        } catch (Exception e) {
            // Any failure, including a numeric key holding non-numeric text, discards every parsed
            // value and keeps only the two fallbacks.
            return new RadioSnapshot(roleFallback, null, null, null, null, null, rssiFallback,
                    null, null, null, null, null, null, null, null, null, null, null, null,
                    null, null, null, null, null, null, null, null, Map.of());
        }
    }

    public static RadioSnapshot fromExtracted(StatsExtractor.ExtractedStats stats) {
        if (stats == null) return empty();
        // rssiDbm is preferred over rssi. The role and the chosen RSSI become the fallbacks for
        // fromMeta.
        return fromMeta(stats.metaJson, stats.role,
                stats.rssiDbm != null ? stats.rssiDbm : stats.rssi);
    }

    /** Keys that changed relative to {@code prev}. */
    public Set<String> diff(RadioSnapshot prev) {
        // Each comparison uses Objects.equals, so null to a value, a value to null and any exact
        // numeric change all count. For example, rssiDbm moving from -80.0 to -80.5 adds "rssi". A
        // null prev yields an empty set, so the first snapshot reports no changes.
        Set<String> changed = new HashSet<>();
        if (prev == null) return changed;
        cmp(changed, "role", role, prev.role);
        cmp(changed, "rssi", rssiDbm, prev.rssiDbm);
        cmp(changed, "snr", snrDb, prev.snrDb);
        cmp(changed, "packet", packet, prev.packet);
        cmp(changed, "payload", payload, prev.payload);
        cmp(changed, "per", perPercent, prev.perPercent);
        cmp(changed, "rxQuality", rxQualityPercent, prev.rxQualityPercent);
        cmp(changed, "txSpeed", txPktPerS, prev.txPktPerS);
        cmp(changed, "rxSpeed", rxPktPerS, prev.rxPktPerS);
        cmp(changed, "frequency", frequencyMhz, prev.frequencyMhz);
        cmp(changed, "sf", sf, prev.sf);
        cmp(changed, "bw", bwKhz, prev.bwKhz);
        cmp(changed, "power", powerDbm, prev.powerDbm);
        cmp(changed, "packetReceive", packetReceive, prev.packetReceive);
        cmp(changed, "packetTotal", packetTotal, prev.packetTotal);
        cmp(changed, "packetError", packetError, prev.packetError);
        cmp(changed, "crcError", crcError, prev.crcError);
        cmp(changed, "preambleDetected", preambleDetected, prev.preambleDetected);
        cmp(changed, "headerValid", headerValid, prev.headerValid);
        cmp(changed, "codeRate", codeRate, prev.codeRate);
        // frame, on-air time, preamble length, low data rate, payload length, TX timeout and
        // extraFields are not compared, so a change in those alone yields an empty set.
        cmp(changed, "crc", crcEnabled, prev.crcEnabled);
        return changed;
    }

    private static void cmp(Set<String> changed, String key, Object a, Object b) {
        if (!Objects.equals(a, b)) changed.add(key);
    }

    private static boolean isKnownFieldLabel(String label) {
        // Labels are lower-cased with the root locale and trimmed before matching. For example, "
        // RX Quality (%) " matches because it contains "rx quality", while "Temperature" is kept
        // as an extra field.
        String n = label.toLowerCase(Locale.ROOT).trim();
        // Short labels use exact equality, so words that merely contain them, such as
        // "performance" for "per", are not dropped. Longer phrases use contains, so labels with
        // units or suffixes still match.
        return n.equals("send") || n.equals("receive") || n.contains("frequency") || n.equals("power")
                || n.equals("rssi") || n.equals("snr") || n.contains("spreading") || n.contains("bandwidth")
                || n.equals("packet") || n.contains("packet number") || n.equals("payload")
                || n.contains("packet receive") || n.contains("packet total") || n.contains("packet error")
                || n.contains("crc error") || n.contains("preamble detected") || n.contains("header valid")
                || n.contains("on air") || n.contains("tx speed") || n.contains("rx speed") || n.equals("per")
                || n.contains("rx quality") || n.contains("tx timeout") || n.contains("code rate")
                || n.contains("preamble length") || n.contains("low data rate") || n.equals("crc")
                || n.contains("payload length");
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // JSON null counts as absent and a number is returned as its text. An object value throws
        // into fromMeta's catch.
        return e != null && !e.isJsonNull() ? e.getAsString() : null;
    }

    private static Integer integer(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // isJsonPrimitive also admits strings. So "12" reads as 12, while "abc" throws
        // NumberFormatException and sends fromMeta to its fallback.
        return e != null && e.isJsonPrimitive() ? e.getAsInt() : null;
    }

    private static Double dbl(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsDouble() : null;
    }

    private static Boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A string primitive is parsed as text, so only "true" in any letter case yields true. Any
        // other string yields false rather than null.
        return e != null && e.isJsonPrimitive() ? e.getAsBoolean() : null;
    }

    private static Long lng(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // The value is read as a long so Hz values past the int limit of 2,147,483,647, such as
        // 2.4 GHz, still fit.
        return e != null && e.isJsonPrimitive() ? e.getAsLong() : null;
    }

    private static Double hzToMhz(Long hz) {
        if (hz == null) return null;
        // Dividing by a double keeps the fractional part: 868100000 Hz becomes 868.1 MHz.
        return hz / 1_000_000.0;
    }
}
