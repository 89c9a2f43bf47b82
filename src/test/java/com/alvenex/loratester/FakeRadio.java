/*
 * Stands in for the radio module's console on a loopback TCP port that the app connects to. A
 * daemon thread accepts one connection and queues every line the app writes until the stream ends
 * or fails, which sets clientClosed. Tests call send to write to the app, which first waits for
 * the connection, and nextLine to take what the app wrote, in order.
 */
package com.alvenex.loratester;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The radio module's console as the tests see it: one loopback connection, lines recorded. */
final class FakeRadio implements Closeable {

    /**
     * Port 0 lets the system pick a free port, which port() reads back. A backlog of 1 fits the
     * single expected client.
     */
    private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    private final CountDownLatch connected = new CountDownLatch(1);
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    /**
     * Volatile because the reader thread sets these fields and the test thread reads them.
     */
    private volatile Socket client;
    private volatile boolean clientClosed;

    FakeRadio() throws IOException {
        Thread reader = new Thread(() -> {
            try {
                client = server.accept();
                connected.countDown();
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
                clientClosed = true;
            } catch (IOException ignored) {
                clientClosed = true;
            }
        }, "FakeRadio");
        // As a daemon, the thread cannot keep the JVM alive when a test never connects.
        reader.setDaemon(true);
        reader.start();
    }

    int port() {
        return server.getLocalPort();
    }

    /**
     * Returns false if no connection came within 10 s.
     */
    boolean awaitConnection() throws InterruptedException {
        return connected.await(10, TimeUnit.SECONDS);
    }

    boolean clientClosed() {
        return clientClosed;
    }

    void send(String text) throws Exception {
        if (!awaitConnection()) {
            throw new AssertionError("the app did not connect to the radio");
        }
        client.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
        client.getOutputStream().flush();
    }

    /** The next line the app sent, or null after 10 s. */
    String nextLine() throws InterruptedException {
        return lines.poll(10, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws IOException {
        // Closing the server also makes a still-pending accept throw, which ends the reader thread
        // through the catch.
        if (client != null) {
            client.close();
        }
        server.close();
    }
}
