/*
 * Checks that TelnetFrameParser buffers byte chunks and hands each finished text frame to a
 * callback. A frame ends at an ESC [2J screen clear, at the next block header, at a custom
 * delimiter, or at flush. emitSnapshot also reports the unfinished block.
 */
package com.alvenex.loratester.telnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TelnetFrameParserTest {

    private final List<String> frames = new ArrayList<>();
    private final TelnetFrameParser parser = new TelnetFrameParser(frames::add);

    private void feed(String text) {
        parser.append(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aBlockSplitAcrossChunksIsEmittedWholeAtTheScreenClear() {
        feed("SEND\r\nFreq");
        // The screen clear closes the first block and drops its trailing CRLF, while the partial
        // REC stays buffered.
        feed("uency: 433000000 Hz\r\n\u001b[2JREC");
        assertEquals(List.of("SEND\r\nFrequency: 433000000 Hz"), frames);
        feed("EIVE\r\nRSSI: -90\u001b[2J");
        assertEquals("RECEIVE\r\nRSSI: -90", frames.get(1));
    }

    @Test
    public void blocksWithoutDelimitersAreSplitAtTheirHeadersAndTheTailWaitsForFlush() {
        // Text before the first header is discarded, and the last block waits because nothing
        // after it closes it.
        feed("junk\nSEND\nPacket: 1\nSEND\nPacket: 2\nRECEIVE\nRSSI: -80\n");
        assertEquals(List.of("SEND\nPacket: 1", "SEND\nPacket: 2"), frames);
        parser.flush();
        assertEquals("RECEIVE\nRSSI: -80", frames.get(2));
    }

    @Test
    public void snapshotEmitsTheLatestBlockWithoutConsumingIt() {
        feed("SEND\nPacket: 1\nSEND\nPower: 22");
        parser.emitSnapshot();
        assertEquals(List.of("SEND\nPacket: 1", "SEND\nPower: 22"), frames);
        feed("\nPacket: 2\u001b[2J");
        // This frame still holds Power: 22, so the snapshot did not consume the buffer.
        assertEquals("SEND\nPower: 22\nPacket: 2", frames.get(2));
        parser.emitSnapshot();
        assertEquals(3, frames.size());
    }

    @Test
    public void customDelimitersEndFramesAndTextIsNormalized() {
        List<String> out = new ArrayList<>();
        TelnetFrameParser custom = new TelnetFrameParser(out::add, List.of("##".getBytes(StandardCharsets.US_ASCII)));
        custom.append("a##b##".getBytes(StandardCharsets.US_ASCII));
        assertEquals(List.of("a", "b"), out);
        // Escape codes are removed, CRLF becomes LF and the form feed is dropped.
        assertEquals("SEND\nPower: 1\n", TelnetText.normalize("\u001b[1;32mSEND\u001b[0m\r\nPower: 1\f"));
    }
}
