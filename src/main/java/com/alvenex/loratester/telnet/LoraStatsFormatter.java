/*
 * Renders a RadioSnapshot as newline-separated 'label: value' text in two blocks, live link
 * statistics and radio settings. Each field passes through a small formatter that returns null
 * when the snapshot field is null, and appendLine drops null or empty values, so only known fields
 * appear. A field whose change key is in the caller's changed set gets a '▸ ' marker. formatMeta
 * parses meta JSON into a snapshot and joins both blocks without markers.
 */
package com.alvenex.loratester.telnet;

import com.alvenex.loratester.model.RadioSnapshot;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Форматтер статистики LoRa для UI: динамические и статические поля. */
public final class LoraStatsFormatter {

    private LoraStatsFormatter() {
    }

    /** Legacy helper: full block without highlighting */
    @Deprecated
    public static String formatMeta(String metaJson) {
        RadioSnapshot snap = RadioSnapshot.fromMeta(metaJson, null, null);
        StringBuilder sb = new StringBuilder();
        String dynamic = formatDynamic(snap, Set.of());
        if (!dynamic.isEmpty()) sb.append(dynamic);
        String stat = formatStatic(snap, Set.of());
        if (!stat.isEmpty()) {
            if (sb.length() > 0) sb.append("\n");
            sb.append(stat);
        }
        return sb.toString().trim();
    }

    /** Поток данных: RSSI, SNR, счётчики пакетов и дополнительные поля. */
    public static String formatDynamic(RadioSnapshot s, Set<String> changed) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        // The call order is the display order. Each string key is matched against the caller's
        // changed set; for example, 'txSpeed' marks the TX Speed line.
        appendLine(sb, "RSSI", fmtDbm(s.rssiDbm), "rssi", changed);
        appendLine(sb, "SNR", fmtSuffix(s.snrDb, " dB"), "snr", changed);
        appendLine(sb, "RX Quality", fmtSuffix(s.rxQualityPercent, " %"), "rxQuality", changed);
        appendLine(sb, "Пакет", fmtInt(s.packet), "packet", changed);
        appendLine(sb, "Payload", s.payload, "payload", changed);
        appendLine(sb, "PER", fmtSuffix(s.perPercent, " %"), "per", changed);
        appendLine(sb, "Принято", fmtInt(s.packetReceive), "packetReceive", changed);
        appendLine(sb, "Всего пакетов", fmtInt(s.packetTotal), "packetTotal", changed);
        appendLine(sb, "Ошибки пакетов", fmtInt(s.packetError), "packetError", changed);
        appendLine(sb, "CRC Error", fmtInt(s.crcError), "crcError", changed);
        appendLine(sb, "Preamble Det.", fmtInt(s.preambleDetected), "preambleDetected", changed);
        appendLine(sb, "Header Valid", fmtInt(s.headerValid), "headerValid", changed);
        appendLine(sb, "TX Speed", fmtSuffix(s.txPktPerS, " pkt/s"), "txSpeed", changed);
        appendLine(sb, "RX Speed", fmtSuffix(s.rxPktPerS, " pkt/s"), "rxSpeed", changed);
        // Extra fields come after the fixed ones, in the map's iteration order, and never get a
        // change marker.
        for (Map.Entry<String, String> e : s.extraFields.entrySet()) {
            append(sb, e.getKey(), e.getValue());
        }
        return sb.toString().trim();
    }

    /** Параметры радио. */
    public static String formatStatic(RadioSnapshot s, Set<String> changed) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        if (s.role != null) appendLine(sb, "Роль", roleLabel(s.role), "role", changed);
        appendLine(sb, "Частота", fmtSuffix(s.frequencyMhz, " MHz"), "frequency", changed);
        appendLine(sb, "SF", fmtInt(s.sf), "sf", changed);
        appendLine(sb, "BW", fmtBw(s.bwKhz), "bw", changed);
        appendLine(sb, "Мощность TX", fmtDbm(s.powerDbm), "power", changed);
        appendLine(sb, "Code Rate", s.codeRate, "codeRate", changed);
        appendLine(sb, "Preamble Len", fmtInt(s.preambleLength), "preambleLength", changed);
        appendLine(sb, "Low DR Opt", s.lowDataRateOpt, "lowDataRateOpt", changed);
        appendLine(sb, "CRC", fmtCrc(s.crcEnabled), "crc", changed);
        appendLine(sb, "Payload len", fmtSuffix(s.payloadLengthBytes, " byte"), "payloadLength", changed);
        appendLine(sb, "TX Timeout", fmtSuffix(s.txTimeoutMs, " ms"), "txTimeout", changed);
        appendLine(sb, "On Air", fmtSuffix(s.onAirMs, " ms"), "onAir", changed);
        return sb.toString().trim();
    }

    /**
     * Expands TX and RX into labels and returns any other value unchanged, including null.
     */
    public static String roleLabel(String role) {
        if ("TX".equals(role)) return "Передатчик (TX)";
        if ("RX".equals(role)) return "Приёмник (RX)";
        return role;
    }

    private static void appendLine(StringBuilder sb, String label, String value, String changeKey, Set<String> changed) {
        if (value == null || value.isEmpty()) return;
        // A newline goes before every line except the first, so no block starts with an empty
        // line.
        if (sb.length() > 0) sb.append("\n");
        // A null changed set is treated as having no changes.
        if (changed != null && changed.contains(changeKey)) sb.append("▸ ");
        sb.append(label).append(": ").append(value);
    }

    private static void append(StringBuilder sb, String label, String value) {
        if (value == null || value.isEmpty()) return;
        if (sb.length() > 0) sb.append("\n");
        sb.append(label).append(": ").append(value);
    }

    private static String fmtDbm(Double v) {
        // %.0f rounds to a whole number; for example, -97.6 becomes '-98 dBm'.
        return v != null ? String.format(Locale.US, "%.0f dBm", v) : null;
    }

    private static String fmtInt(Integer v) {
        return v != null ? String.valueOf(v) : null;
    }

    private static String fmtBw(Double v) {
        // Two decimals; for example, 125.0 gives '125.00 kHz' and 7.8125 gives '7.81 kHz'.
        return v != null ? String.format(Locale.US, "%.2f kHz", v) : null;
    }

    private static String fmtCrc(Boolean en) {
        if (en == null) return null;
        return Boolean.TRUE.equals(en) ? "On" : "Off";
    }

    private static String fmtSuffix(Integer v, String suf) {
        return v != null ? v + suf : null;
    }

    private static String fmtSuffix(Double v, String suf) {
        // %s uses Double.toString, so whole values keep '.0' (433.0 gives '433.0 MHz'), and very
        // small or very large values switch to exponent form.
        return v != null ? String.format(Locale.US, "%s%s", v, suf) : null;
    }
}
