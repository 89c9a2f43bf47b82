/*
 * Builds the ordered command list that reconfigures the radio: STOP first, then one setter for
 * each parameter that is present and in range, then a role switch. Numeric fields outside their
 * ranges are left out, not clamped. Text fields are only checked for being non-blank. The
 * three-argument apply wraps its values into Params and delegates.
 */
package com.alvenex.loratester.telnet;

import java.util.ArrayList;
import java.util.List;

/**
 * Сборщик последовательности команд: сброс (S) и настройка радио по заданным параметрам.
 */
public final class RadioMacroBuilder {

    /** S — сброс перед отправкой параметров */
    @Deprecated
    public static final String SCREEN_RESET = AtCommands.STOP;

    public static final String STOP = AtCommands.STOP;

    private RadioMacroBuilder() {
    }

    public static final class Params {
        public String role;
        public Long frequencyHz;
        public Integer powerDbm;
        public Integer sf;
        public String bwKhz;
        public String codeRate;
        public Integer preamble;
        public Integer sendTimeoutMs;
    }

    public static List<String> apply(Integer sf, Integer bwKhz, String currentRole) {
        Params p = new Params();
        p.sf = sf;
        if (bwKhz != null) {
            // The integer bandwidth becomes its decimal text, so fractional widths such as 7.81
            // cannot come through this path.
            p.bwKhz = String.valueOf(bwKhz);
        }
        p.role = currentRole;
        return apply(p);
    }

    public static List<String> apply(Params p) {
        List<String> out = new ArrayList<>();
        out.add(STOP);
        // A null Params still yields a one-element list holding only STOP.
        if (p == null) return out;

        // Bounds are in hertz; for example, 433000000 gives 'AT+FQ=433000000', while 868000000 is
        // dropped.
        if (p.frequencyHz != null && p.frequencyHz >= 430_000_000L && p.frequencyHz <= 470_000_000L) {
            out.add(AtCommands.FREQUENCY_HZ + p.frequencyHz);
        }
        if (p.powerDbm != null && p.powerDbm >= -9 && p.powerDbm <= 22) {
            out.add(AtCommands.POWER_DBM + p.powerDbm);
        }
        if (p.sf != null && p.sf >= 5 && p.sf <= 12) {
            out.add(AtCommands.SPREADING_FACTOR + p.sf);
        }
        if (p.bwKhz != null && !p.bwKhz.isBlank()) {
            out.add(AtCommands.BANDWIDTH + p.bwKhz.trim());
        }
        if (p.codeRate != null && !p.codeRate.isBlank()) {
            out.add(AtCommands.CODE_RATE + p.codeRate.trim());
        }
        if (p.preamble != null && p.preamble >= 1 && p.preamble <= 64) {
            out.add(AtCommands.PREAMBLE + p.preamble);
        }
        if (p.sendTimeoutMs != null && p.sendTimeoutMs >= 0 && p.sendTimeoutMs <= 60000) {
            out.add(AtCommands.TIMEOUT_MS + p.sendTimeoutMs);
        }

        // A role other than exactly TX or RX, including null or lowercase, adds no role command.
        if ("TX".equals(p.role)) {
            out.add(AtCommands.TRANSMIT);
        } else if ("RX".equals(p.role)) {
            out.add(AtCommands.RECEIVE);
        }
        return out;
    }
}
