/*
 * Checks UploadQueue. An entry whose meta equals the previous entry's is dropped on enqueue, but
 * equal null metas are both kept. flushAll posts in order, stops at the first failure and returns
 * how many it sent. The queue persists across instances and keeps only the newest 500 entries.
 */
package com.alvenex.loratester.api;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadQueueTest {

    /** The server as the queue sees it: posts succeed until failAfter have gone. */
    private static final class Server extends ServerApi {
        /**
         * Holds each posted meta in order.
         */
        final List<String> posted = new ArrayList<>();
        /**
         * Posts throw IOException once this many have succeeded; Integer.MAX_VALUE means they
         * never fail.
         */
        int failAfter = Integer.MAX_VALUE;

        Server() {
            super("http://127.0.0.1:1");
        }

        @Override
        public void postTelemetry(TelemetryPayload payload) throws IOException {
            if (posted.size() >= failAfter) {
                throw new IOException("down");
            }
            posted.add(payload.meta);
        }
    }

    private static TelemetryPayload payload(String meta) {
        // Every field except meta is the same, so entries differ only by meta.
        return new TelemetryPayload("dev", "label", 1.0, 2.0, -80.0, null, null, meta, "TX", 1.5);
    }

    @Test
    public void consecutiveDuplicatesAreDroppedAndOrderIsKeptAcrossAFailedFlush() {
        UploadQueue queue = new UploadQueue(RuntimeEnvironment.getApplication());
        queue.enqueue(payload("a"));
        // The second "a" is dropped, the later "a" after "b" is kept, and both nulls stay, giving
        // 5.
        queue.enqueue(payload("a"));
        queue.enqueue(payload("b"));
        queue.enqueue(payload("a"));
        queue.enqueue(payload(null));
        queue.enqueue(payload(null));
        assertEquals(5, queue.size());

        Server server = new Server();
        // With failAfter at 2 the third post throws, so flushAll returns 2 and leaves 3 entries
        // queued.
        server.failAfter = 2;
        assertEquals(2, queue.flushAll(server));
        assertEquals(3, queue.size());
        server.failAfter = Integer.MAX_VALUE;
        // The second flush resumes at the first unsent entry, so the overall order matches the
        // order of enqueue.
        assertEquals(3, queue.flushAll(server));
        assertEquals(Arrays.asList("a", "b", "a", null, null), server.posted);
        assertEquals(0, queue.flushAll(server));
    }

    @Test
    public void theQueueSurvivesARestartAndKeepsOnlyTheNewest500() {
        UploadQueue queue = new UploadQueue(RuntimeEnvironment.getApplication());
        // 502 entries exceed the 500 limit, so the two oldest, m0 and m1, are dropped.
        for (int i = 0; i < 502; i++) {
            queue.enqueue(payload("m" + i));
        }
        assertEquals(500, queue.size());
        // A new queue on the same context reloads the stored entries.
        UploadQueue reloaded = new UploadQueue(RuntimeEnvironment.getApplication());
        assertEquals(500, reloaded.size());
        Server server = new Server();
        reloaded.flushAll(server);
        assertEquals("m2", server.posted.get(0));
        assertEquals("m501", server.posted.get(499));
    }
}
