/*
 * Tests RadioMacroBuilder, which turns radio parameters into command lines that start with the
 * stop command S, and AtCommandFormatter, which normalizes typed lines and adds CRLF for sending.
 */
package com.alvenex.loratester.telnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class RadioMacroBuilderTest {

    @Test
    public void macroStartsWithStopKeepsInRangeValuesAndEndsWithTheRole() {
        RadioMacroBuilder.Params p = new RadioMacroBuilder.Params();
        p.frequencyHz = 470_000_000L;
        p.powerDbm = -9;
        p.sf = 12;
        p.bwKhz = " 62.5 ";
        p.codeRate = "4/8";
        p.preamble = 64;
        p.sendTimeoutMs = 0;
        p.role = "RX";
        // Every value here is accepted. The bandwidth is trimmed, and the role becomes AT+RX after
        // the parameter lines.
        assertEquals(List.of("S", "AT+FQ=470000000", "AT+PW=-9", "AT+SF=12", "AT+BW=62.5", "AT+CR=4/8",
                "AT+PL=64", "AT+TM=0", "AT+RX"), RadioMacroBuilder.apply(p));

        // Each value here is rejected: 429999999 Hz, 23 dBm, SF 4, blank bandwidth, null code
        // rate, preamble 0, timeout 60001 ms and lower-case "tx". So only S remains.
        p.frequencyHz = 429_999_999L;
        p.powerDbm = 23;
        p.sf = 4;
        p.bwKhz = " ";
        p.codeRate = null;
        p.preamble = 0;
        p.sendTimeoutMs = 60_001;
        p.role = "tx";
        assertEquals(List.of("S"), RadioMacroBuilder.apply(p));
        // Null params also give just S.
        assertEquals(List.of("S"), RadioMacroBuilder.apply(null));
        // The three-argument overload emits only SF, bandwidth and role after S.
        assertEquals(List.of("S", "AT+SF=9", "AT+BW=125", "AT+TX"), RadioMacroBuilder.apply(9, 125, "TX"));
    }

    @Test
    public void atLinesGetThePrefixOnceWhileStopGoesAsItIs() {
        // A line starting with + is trimmed and gets AT in front; a line already starting with
        // "at" is left as typed.
        assertEquals("AT+RESET", AtCommandFormatter.normalize(" +RESET "));
        assertEquals("at+h", AtCommandFormatter.normalize("at+h"));
        // A blank line normalizes to an empty string.
        assertEquals("", AtCommandFormatter.normalize("  "));
        assertArrayEquals("AT+TX\r\n".getBytes(StandardCharsets.UTF_8), AtCommandFormatter.toWireBytes("AT+TX"));
        // A null line gives no bytes at all, not even CRLF.
        assertArrayEquals(new byte[0], AtCommandFormatter.toWireBytes(null));
        // The literal variant adds CRLF without normalizing, so S goes out unchanged.
        assertArrayEquals("S\r\n".getBytes(StandardCharsets.UTF_8), AtCommandFormatter.toWireBytesLiteral("S"));
    }
}
