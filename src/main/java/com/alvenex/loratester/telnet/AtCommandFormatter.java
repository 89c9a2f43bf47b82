/*
 * Turns command text into UTF-8 bytes ending in CRLF for the AT link, either after normalizing it
 * or verbatim. Null or empty input yields an empty array.
 */
package com.alvenex.loratester.telnet;

import java.nio.charset.StandardCharsets;

public final class AtCommandFormatter {

    private AtCommandFormatter() {
    }

    public static String normalize(String raw) {
        if (raw == null) {
            return "";
        }
        String cmd = raw.trim();
        if (cmd.isEmpty()) {
            return "";
        }
        // The check ignores case, so 'at+rx' is kept and '+RX' becomes 'AT+RX'; 'S' would become
        // 'ATS', which toWireBytesLiteral avoids by sending text unchanged.
        if (!cmd.regionMatches(true, 0, "AT", 0, 2)) {
            cmd = "AT" + cmd;
        }
        return cmd;
    }

    public static byte[] toWireBytes(String raw) {
        String cmd = normalize(raw);
        if (cmd.isEmpty()) {
            return new byte[0];
        }
        String line = cmd + "\r\n";
        return line.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] toWireBytesLiteral(String commandLine) {
        if (commandLine == null || commandLine.isEmpty()) {
            return new byte[0];
        }
        return (commandLine + "\r\n").getBytes(StandardCharsets.UTF_8);
    }
}
