/*
 * Cleans simulation output for regex matching: normalize removes ANSI escape sequences, then turns
 * CRLF, lone CR and form feeds into \n; null or empty input yields an empty string.
 */
package com.alvenex.loratester.telnet;

import java.util.regex.Pattern;

/**
 * ANSI stripping and line-break normalization for simulation text frames.
 */
public final class TelnetText {

    /**
     * Matches ESC [ followed by parameter bytes 0x30–0x3F, intermediate bytes 0x20–0x2F and one
     * final byte 0x40–0x7E.
     */
    private static final Pattern ANSI =
            Pattern.compile("\u001B\\[[0-?]*[ -/]*[@-~]");

    private TelnetText() {
    }

    public static String normalize(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        // CRLF is replaced before a lone CR so "a\r\nb" gets one line break, not two.
        return ANSI.matcher(text)
                .replaceAll("")
                .replace("\r\n", "\n")
                .replace('\r', '\n')
                .replace("\f", "\n");
    }
}
