package com.alvenex.loratester.telnet;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Byte-stream parser: emits one frame per SEND or RECEIVE block.
 *
 * Supported cases:
 * - Partial reads across TCP chunks (assembled in buffer).
 * - Multiple consecutive blocks with no delimiter.
 * - Optional byte delimiters that end the current frame.
 */
public class TelnetFrameParser {

    /** Largest number of bytes kept in the buffer. */
    private static final int MAX_FRAME_BYTES = 65536;

    private static final Charset CHARSET = StandardCharsets.UTF_8;
    private static final Pattern FRAME_HEADER = Pattern.compile(
            "(?m)^\\s*(SEND|RECEIVE)\\b");

    public interface FrameListener {
        void onFrame(String frame);
    }

    private final FrameListener listener;
    private final List<byte[]> delimiters;
    private final byte[] buffer = new byte[MAX_FRAME_BYTES];
    private int bufferLen;

    public TelnetFrameParser(FrameListener listener, List<byte[]> delimiters) {
        this.listener = listener;
        this.delimiters = new ArrayList<>(delimiters);
    }

    public TelnetFrameParser(FrameListener listener) {
        this(listener, defaultDelimiters());
    }

    public static List<byte[]> defaultDelimiters() {
        return Arrays.asList(new byte[][]{"\u001B[2J".getBytes(StandardCharsets.US_ASCII)});
    }

    /** Append a network chunk — scans [offset, offset+length) in place. */
    public void append(byte[] chunk, int offset, int length) {
        if (length <= 0) {
            return;
        }
        int splitAt = findEarliestDelimiter(chunk, offset, length);
        if (splitAt < 0) {
            appendToBuffer(chunk, offset, length);
            tryEmitByHeaders();
            return;
        }

        appendToBuffer(chunk, offset, splitAt - offset);
        emitFrame();
        clearBuffer();

        int delimLen = delimiterLengthAt(chunk, splitAt, offset, length);
        int tailOffset = splitAt + delimLen;
        int tailLen = (offset + length) - tailOffset;
        append(chunk, tailOffset, tailLen);
        tryEmitByHeaders();
    }

    /** Appends a whole chunk. */
    public void append(byte[] chunk) {
        append(chunk, 0, chunk.length);
    }

    /** Stream ended — emit remainder as last frame. */
    public void flush() {
        tryEmitByHeaders();
        if (bufferLen > 0) {
            emitFrame();
            clearBuffer();
        }
    }

    /**
     * Emit the text from the last SEND/RECEIVE header onward without waiting for the next header.
     * The buffer is left unchanged.
     */
    public void emitSnapshot() {
        if (bufferLen == 0) {
            return;
        }
        String text = TelnetText.normalize(bufferText());
        Matcher m = FRAME_HEADER.matcher(text);
        int lastStart = -1;
        while (m.find()) {
            lastStart = m.start();
        }
        if (lastStart < 0) {
            return;
        }
        String frame = text.substring(lastStart).trim();
        if (!frame.isEmpty()) {
            listener.onFrame(frame);
        }
    }

    /**
     * Emit all complete SEND/RECEIVE blocks currently in the buffer.
     * The last header (incomplete block) is kept for the next chunk.
     */
    private void tryEmitByHeaders() {
        if (bufferLen == 0) {
            return;
        }
        String text = bufferText();
        Matcher m = FRAME_HEADER.matcher(text);
        List<Integer> starts = new ArrayList<>();
        while (m.find()) {
            starts.add(m.start());
        }
        if (starts.size() < 2) {
            return;
        }
        for (int i = 0; i < starts.size() - 1; i++) {
            String frame = text.substring(starts.get(i), starts.get(i + 1)).trim();
            if (!frame.isEmpty()) {
                listener.onFrame(frame);
            }
        }
        // The tail is kept as raw bytes, so a character split at the chunk's end stays whole. The
        // decoder, reading as far as the last header, finds where its bytes begin.
        ByteBuffer head = ByteBuffer.wrap(buffer, 0, bufferLen);
        CHARSET.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
                .decode(head, CharBuffer.allocate(starts.get(starts.size() - 1)), false);
        byte[] tailBytes = Arrays.copyOfRange(buffer, head.position(), bufferLen);
        clearBuffer();
        appendToBuffer(tailBytes, 0, tailBytes.length);
    }

    private String bufferText() {
        return new String(buffer, 0, bufferLen, CHARSET);
    }

    private void emitFrame() {
        if (bufferLen == 0) {
            return;
        }
        String text = bufferText().trim();
        if (!text.isEmpty()) {
            listener.onFrame(text);
        }
    }

    private void clearBuffer() {
        bufferLen = 0;
    }

    private void appendToBuffer(byte[] src, int offset, int length) {
        if (length <= 0) {
            return;
        }
        if (bufferLen + length > buffer.length) {
            // Emit complete blocks first, then a partial block if still too large.
            tryEmitByHeaders();
            if (bufferLen + length > buffer.length) {
                emitFrame();
                clearBuffer();
            }
        }
        System.arraycopy(src, offset, buffer, bufferLen, length);
        bufferLen += length;
    }

    /** Earliest absolute index where any delimiter starts, or -1. */
    private int findEarliestDelimiter(byte[] chunk, int offset, int length) {
        int best = -1;
        for (byte[] delim : delimiters) {
            int idx = indexOf(chunk, offset, length, delim);
            if (idx >= 0 && (best < 0 || idx < best)) {
                best = idx;
            }
        }
        return best;
    }

    private int delimiterLengthAt(byte[] chunk, int pos, int offset, int length) {
        int end = offset + length;
        for (byte[] delim : delimiters) {
            if (pos + delim.length <= end && matchesAt(chunk, pos, delim)) {
                return delim.length;
            }
        }
        return 0;
    }

    /** Index of needle in haystack[offset .. offset+length), or -1. */
    private static int indexOf(byte[] haystack, int offset, int length, byte[] needle) {
        int end = offset + length - needle.length;
        for (int i = offset; i <= end; i++) {
            if (matchesAt(haystack, i, needle)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean matchesAt(byte[] haystack, int pos, byte[] needle) {
        for (int i = 0; i < needle.length; i++) {
            if (haystack[pos + i] != needle[i]) {
                return false;
            }
        }
        return true;
    }
}
