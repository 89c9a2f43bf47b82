/*
 * Serves as the HTTP backend for the tests by acting as its own MockWebServer dispatcher. Routes
 * set with on are keyed by method and path, without the query. Every request is recorded before
 * the route is looked up, so tests can both script answers and check what the app sent. Unscripted
 * routes get defaults: a POST gets {"ok":true}, the active paired-track route gets a null session,
 * and any other request gets an empty JSON array.
 */
package com.alvenex.loratester;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The telemetry server as the tests see it: canned answers per route, every request recorded. */
final class FakeServer extends Dispatcher implements Closeable {

    /**
     * Path and query come from splitting at the first '?'. The query is empty when there is none.
     */
    record Request(String method, String path, String query, String body) {
    }

    private final MockWebServer server = new MockWebServer();
    private final Map<String, MockResponse> routes = new ConcurrentHashMap<>();
    /**
     * Copy-on-write because the dispatcher adds requests from server threads while tests read from
     * their own thread.
     */
    final List<Request> requests = new CopyOnWriteArrayList<>();

    FakeServer() throws IOException {
        server.setDispatcher(this);
        server.start();
    }

    String url() {
        return server.url("/").toString();
    }

    /** Answers "METHOD /path" (query left out) with this status and JSON body from now on. */
    FakeServer on(String route, int status, String json) {
        routes.put(route, new MockResponse().setResponseCode(status).setBody(json));
        return this;
    }

    FakeServer on(String route, String json) {
        return on(route, 200, json);
    }

    /** Holds the current answer to this route back for the given time. */
    FakeServer delay(String route, long millis) {
        // computeIfPresent changes only a route already set with on, so on must come first. The
        // delay is set on the stored response and applies to every later answer on that route.
        routes.computeIfPresent(route, (key, answer) -> answer.setHeadersDelay(millis, TimeUnit.MILLISECONDS));
        return this;
    }

    List<Request> requests(String route) {
        // Matches on method and path only, so requests that differ only in their query come back
        // together, in arrival order.
        return requests.stream().filter(r -> route.equals(r.method() + " " + r.path()))
                .collect(Collectors.toList());
    }

    @Override
    public MockResponse dispatch(RecordedRequest r) {
        String[] target = r.getPath().split("\\?", 2);
        Request request = new Request(r.getMethod(), target[0], target.length > 1 ? target[1] : "",
                r.getBody().readUtf8());
        requests.add(request);
        MockResponse canned = routes.get(request.method() + " " + request.path());
        if (canned != null) {
            // Each answer is a clone, so every request gets its own copy of the stored response.
            return canned.clone();
        }
        if ("POST".equals(request.method())) {
            return new MockResponse().setBody("{\"ok\":true}");
        }
        return new MockResponse().setBody(request.path().equals("/api/paired-tracks/active") ? "{\"session\":null}" : "[]");
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
