/*
 * Keeps one TCP connection to a fixed host and port alive on a daemon worker thread, reconnecting
 * with exponential backoff. Every received chunk is handed to a Listener on that thread, so a slow
 * callback delays the next read. start and stop toggle a shared running flag. The current socket
 * lives in an AtomicReference so send calls from other threads can find it, and a lock keeps their
 * writes from interleaving.
 */
package com.alvenex.loratester.telnet;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Raw TCP client: connects, streams incoming bytes to listener, auto-reconnects.
 */
public class TelnetClient {

    private static final String TAG = "TelnetClient";

    public interface Listener {
        void onConnected();
        void onDisconnected();
        void onBytes(byte[] data, int length);
        void onError(String message);
    }

    public enum SendResult {
        SENT,
        NOT_CONNECTED,
        EMPTY,
        IO_ERROR
    }

    private final String host;
    private final int port;
    private final Listener listener;
    /**
     * Written by start and stop on caller threads and read by the worker loop.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Null between connections; runLoop clears it only if it still holds the socket that loop
     * iteration opened.
     */
    private final AtomicReference<Socket> activeSocket = new AtomicReference<>();
    /**
     * Serializes writes so that bytes from concurrent send calls are not interleaved.
     */
    private final Object sendLock = new Object();

    private Thread worker;

    public TelnetClient(String host, int port, Listener listener) {
        this.host = host;
        this.port = port;
        this.listener = listener;
    }

    public void start() {
        // getAndSet turns repeated start calls into no-ops while running, so one worker loop runs
        // at a time.
        if (running.getAndSet(true)) {
            return;
        }
        worker = new Thread(this::runLoop, "TelnetClient");
        worker.setDaemon(true);
        worker.start();
    }

    public void stop() {
        // Clearing the flag and closing the socket makes a blocked read throw so the loop can
        // exit; the interrupt wakes the backoff sleep.
        running.set(false);
        closeActiveSocket();
        if (worker != null) {
            worker.interrupt();
        }
    }

    public boolean isRunning() {
        return running.get();
    }

    public boolean isConnected() {
        Socket s = activeSocket.get();
        return s != null && s.isConnected() && !s.isClosed();
    }

    /**
     * Send a line as given, formatted by {@link AtCommandFormatter#toWireBytesLiteral}.
     */
    public SendResult sendRawLine(String line) {
        byte[] wire = AtCommandFormatter.toWireBytesLiteral(line);
        // EMPTY means the formatter produced no bytes, so nothing is written.
        if (wire.length == 0) {
            return SendResult.EMPTY;
        }
        return writeWire(wire);
    }

    /**
     * Send a command formatted by {@link AtCommandFormatter#toWireBytes}.
     */
    public SendResult sendAtCommand(String command) {
        byte[] wire = AtCommandFormatter.toWireBytes(command);
        if (wire.length == 0) {
            return SendResult.EMPTY;
        }
        return writeWire(wire);
    }

    private SendResult writeWire(byte[] wire) {
        Socket socket = activeSocket.get();
        // Checked outside the lock, so a socket closed in between surfaces as IO_ERROR.
        if (socket == null || socket.isClosed()) {
            return SendResult.NOT_CONNECTED;
        }
        synchronized (sendLock) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(wire);
                out.flush();
                return SendResult.SENT;
            } catch (IOException e) {
                Log.e(TAG, "send failed", e);
                return SendResult.IO_ERROR;
            }
        }
    }

    private void runLoop() {
        // The wait goes 1 s, 2 s, 4 s, 8 s and is then capped at 15 s (16000 becomes 15000); it
        // resets to 1 s after any successful connect.
        int backoffMs = 1000;
        while (running.get()) {
            Socket socket = null;
            try {
                socket = new Socket();
                // 5000 ms connect timeout; TCP_NODELAY sends short commands without Nagle
                // buffering.
                socket.connect(new InetSocketAddress(host, port), 5000);
                socket.setTcpNoDelay(true);
                // Published before onConnected so the listener can send right away.
                activeSocket.set(socket);
                listener.onConnected();
                backoffMs = 1000;
                readStream(socket);
            } catch (IOException e) {
                // Errors caused by stop closing the socket are not reported.
                if (running.get()) {
                    listener.onError(e.getMessage());
                }
            } finally {
                // compareAndSet leaves alone any socket that is not this iteration's.
                // onDisconnected fires after every attempt, including failed connects that never
                // called onConnected.
                activeSocket.compareAndSet(socket, null);
                listener.onDisconnected();
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            if (!running.get()) {
                break;
            }
            try {
                Thread.sleep(backoffMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            backoffMs = Math.min(backoffMs * 2, 15_000);
        }
    }

    private void closeActiveSocket() {
        Socket s = activeSocket.getAndSet(null);
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void readStream(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        // buf is reused between reads, so each chunk is copied before it reaches the listener.
        byte[] buf = new byte[4096];
        while (running.get()) {
            int n = in.read(buf);
            // -1 means the peer closed the stream; runLoop then reconnects after the backoff.
            if (n < 0) {
                break;
            }
            if (n > 0) {
                byte[] chunk = new byte[n];
                System.arraycopy(buf, 0, chunk, 0, n);
                listener.onBytes(chunk, n);
            }
        }
    }
}
