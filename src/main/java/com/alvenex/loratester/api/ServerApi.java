/*
 * Wraps a blocking OkHttp client around the server's JSON endpoints: each public method builds a
 * path under the normalized base URL and sends a GET or a POST with a Gson-serialized map body. It
 * then either discards the response, parses it into one of the api data classes, or returns a raw
 * Map. Every call runs synchronously on the calling thread and throws IOException on a transport
 * failure or a non-2xx status, carrying only the status code. Some requests add the X-Lora-Client:
 * android header, chosen per call through the androidClient flag of the private post helpers.
 */
package com.alvenex.loratester.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP-клиент для LoRa Tester Server.
 */
public class ServerApi {

    /**
     * Header name and value added to posts made with androidClient true and to the
     * pending-commands poll.
     */
    public static final String HEADER_LORA_CLIENT = "X-Lora-Client";
    public static final String CLIENT_ANDROID = "android";

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final Gson GSON = new Gson();
    /**
     * TypeTokens keep the generic element types that erasure would drop, so Gson builds lists of
     * the real api classes instead of maps.
     */
    private static final Type DEVICE_LIST = new TypeToken<List<DeviceInfo>>() {}.getType();
    private static final Type CHAT_LIST = new TypeToken<List<ChatMessage>>() {}.getType();
    private static final Type TELEMETRY_HISTORY = new TypeToken<List<TelemetryHistoryItem>>() {}.getType();
    private static final Type TRACK_LIST = new TypeToken<List<TrackInfo>>() {}.getType();
    private static final Type COMMAND_LIST = new TypeToken<List<DeviceCommand>>() {}.getType();

    private final OkHttpClient client;
    private final String baseUrl;

    public ServerApi(String serverUrl) {
        String url = serverUrl == null ? "" : serverUrl.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        this.baseUrl = url;
        // Blocking calls wait up to 20 s to connect and 60 s per read or write before failing with
        // an IOException.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    public void postTelemetry(TelemetryPayload payload) throws IOException {
        // Only non-null values go into the body, and the label only when it has a non-whitespace
        // character, so absent readings are left out of the JSON.
        Map<String, Object> body = new HashMap<>();
        body.put("device_id", payload.deviceId);
        if (payload.deviceLabel != null && !payload.deviceLabel.isBlank()) {
            body.put("device_label", payload.deviceLabel);
        }
        if (payload.lat != null) {
            body.put("lat", payload.lat);
        }
        if (payload.lon != null) {
            body.put("lon", payload.lon);
        }
        if (payload.rssi != null) {
            body.put("rssi", payload.rssi);
        }
        if (payload.rangeM != null) {
            body.put("range_m", payload.rangeM);
        }
        if (payload.meta != null) {
            // When meta parses as a JSON object, it is sent nested rather than as text, and its
            // "fields" object is also copied to the top level. For example, meta
            // {"fields":{"a":1}} gives body meta {"fields":{"a":1}} and fields {"a":1}. Gson reads
            // map numbers back as doubles, so 1 goes out as 1.0.
            try {
                JsonObject meta = JsonParser.parseString(payload.meta).getAsJsonObject();
                body.put("meta", GSON.fromJson(meta, Map.class));
                if (meta.has("fields") && meta.get("fields").isJsonObject()) {
                    body.put("fields", GSON.fromJson(meta.get("fields"), Map.class));
                }
            } catch (Exception e) {
                // Any parse failure, including valid JSON that is not an object, falls back to
                // sending the original text as a plain string.
                body.put("meta", payload.meta);
            }
        }
        if (payload.role != null) {
            body.put("role", payload.role);
        }
        if (payload.ts != null) {
            body.put("ts", payload.ts);
        }
        // Posted with the android header; the response body is not read.
        postJson("/api/telemetry", body, true);
    }

    public List<DeviceInfo> getDevices() throws IOException {
        return getJsonList("/api/devices", DEVICE_LIST);
    }

    public void postChat(String deviceId, String text) throws IOException {
        Map<String, Object> body = new HashMap<>();
        body.put("device_id", deviceId);
        body.put("text", text);
        // Posted without the android header.
        postJson("/api/chat", body);
    }

    public List<ChatMessage> getChat(double since) throws IOException {
        // since is appended through Double.toString, so 0 becomes "since=0.0".
        String path = "/api/chat?since=" + since;
        return getJsonList(path, CHAT_LIST);
    }

    public List<TelemetryHistoryItem> getTelemetryHistory(String deviceId, int limit)
            throws IOException {
        String path = "/api/telemetry?device_id=" + deviceId + "&limit=" + limit;
        return getJsonList(path, TELEMETRY_HISTORY);
    }

    public long startTrack(String deviceId) throws IOException {
        Map<String, Object> body = new HashMap<>();
        body.put("device_id", deviceId);
        Map<String, Object> resp = postJsonMap("/api/tracks/start", body, true);
        // Gson parses JSON numbers inside a Map as Double, so the id is read through Number before
        // narrowing to long.
        Number id = (Number) resp.get("track_id");
        return id.longValue();
    }

    public void addTrackPoints(long trackId, List<Map<String, Object>> points) throws IOException {
        Map<String, Object> body = new HashMap<>();
        body.put("points", points);
        postJson("/api/tracks/" + trackId + "/points", body, true);
    }

    public void finishTrack(long trackId) throws IOException {
        // An empty map still serializes to the body "{}".
        postJson("/api/tracks/" + trackId + "/finish", new HashMap<>(), true);
    }

    /** Синхронизация трека: создание, дозапись точек и завершение одним запросом. */
    public long syncTrack(String deviceId, Long trackId, double startedAt,
            List<Map<String, Object>> points, boolean finish) throws IOException {
        Map<String, Object> body = new HashMap<>();
        body.put("device_id", deviceId);
        // A null or non-positive trackId is left out of the body, and so is a non-positive
        // startedAt.
        if (trackId != null && trackId > 0) {
            body.put("track_id", trackId);
        }
        if (startedAt > 0) {
            body.put("started_at", startedAt);
        }
        // "points" is always present, as an empty array when the list is null, and "finish" is
        // always sent.
        body.put("points", points != null ? points : List.of());
        body.put("finish", finish);
        Map<String, Object> resp = postJsonMap("/api/tracks/sync", body, true);
        Number id = (Number) resp.get("track_id");
        // Prefers the id from the response; without one it returns the given trackId, or -1 when
        // that is null too. For example, a response lacking track_id with trackId 7 returns 7.
        return id != null ? id.longValue() : (trackId != null ? trackId : -1);
    }

    public List<TrackInfo> listTracks(String deviceId) throws IOException {
        // Requests a limit of 50 tracks.
        return getJsonList("/api/tracks?device_id=" + deviceId + "&limit=50", TRACK_LIST);
    }

    public void postCommand(
            String fromDeviceId,
            String toDeviceId,
            String kind,
            Map<String, Object> payload) throws IOException {
        Map<String, Object> body = new HashMap<>();
        body.put("from_device_id", fromDeviceId);
        body.put("to_device_id", toDeviceId);
        body.put("kind", kind);
        // A null payload is left out; otherwise the map is nested as a JSON object.
        if (payload != null) {
            body.put("payload", payload);
        }
        postJson("/api/commands", body, true);
    }

    public List<DeviceCommand> pollPendingCommands(String deviceId) throws IOException {
        // deviceId is URL-encoded as UTF-8, so a space becomes "+", and the limit is fixed at 20.
        String path = "/api/commands/pending?device_id="
                + URLEncoder.encode(deviceId, "UTF-8") + "&limit=20";
        // Built inline rather than through getJsonList because this GET carries the android
        // header.
        Request request = new Request.Builder()
                .url(baseUrl + path)
                .header(HEADER_LORA_CLIENT, CLIENT_ANDROID)
                .get()
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code());
            }
            return GSON.fromJson(response.body().string(), COMMAND_LIST);
        }
    }

    /**
     * The caller supplies the whole body; the parsed response comes back as a raw map, with its
     * numbers as doubles.
     */
    public Map<String, Object> startPairedTrack(Map<String, Object> body) throws IOException {
        return postJsonMap("/api/paired-tracks/start", body, true);
    }

    /**
     * Sent without the android header; the JSON object is returned as a raw map.
     */
    public Map<String, Object> getActivePairedTrack() throws IOException {
        Request request = new Request.Builder()
                .url(baseUrl + "/api/paired-tracks/active")
                .get()
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code());
            }
            return GSON.fromJson(response.body().string(), Map.class);
        }
    }

    public void ackPairedTrack(long sessionId, String deviceId, long trackId) throws IOException {
        Map<String, Object> body = new HashMap<>();
        body.put("session_id", sessionId);
        body.put("device_id", deviceId);
        body.put("track_id", trackId);
        postJson("/api/paired-tracks/ack", body, true);
    }

    /**
     * A null sessionId sends an empty object; this is the one paired-track post made without the
     * android header.
     */
    public void cancelPairedTrack(Long sessionId) throws IOException {
        Map<String, Object> body = new HashMap<>();
        if (sessionId != null) {
            body.put("session_id", sessionId);
        }
        postJson("/api/paired-tracks/cancel", body, false);
    }

    public TrackDetail getTrack(long trackId) throws IOException {
        Request request = new Request.Builder()
                .url(baseUrl + "/api/tracks/" + trackId)
                .get()
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code());
            }
            // Parsed straight into TrackDetail, so the JSON keys must match its snake_case field
            // names.
            return GSON.fromJson(response.body().string(), TrackDetail.class);
        }
    }

    /** Состояние сервера (GET /api/health). */
    public Map<String, Object> getHealth() throws IOException {
        Request request = new Request.Builder().url(baseUrl + "/api/health").get().build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code());
            }
            return GSON.fromJson(response.body().string(), Map.class);
        }
    }

    /** Ближайший максимум рельефа в радиусе вокруг точки. */
    public NearestHillResult findNearestHill(double lat, double lon, int radiusM)
            throws IOException {
        // Coordinates are appended through Double.toString; for example, lat 55.75 gives
        // "lat=55.75".
        String path = "/api/elevation/nearest-hill?lat=" + lat + "&lon=" + lon
                + "&radius_m=" + radiusM;
        Request request = new Request.Builder().url(baseUrl + path).get().build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code());
            }
            return GSON.fromJson(response.body().string(), NearestHillResult.class);
        }
    }

    public ElevationGridResult getElevationGrid(double lat, double lon, int radiusM, int stepM)
            throws IOException {
        String path = "/api/elevation/grid?lat=" + lat + "&lon=" + lon + "&radius_m=" + radiusM
                + "&step_m=" + stepM;
        Request request = new Request.Builder().url(baseUrl + path).get().build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code());
            }
            return GSON.fromJson(response.body().string(), ElevationGridResult.class);
        }
    }

    /**
     * Like postJson, but it reads the response body and returns it as a map; a missing body counts
     * as an error here, while postJson accepts it.
     */
    private Map<String, Object> postJsonMap(String path, Map<String, Object> body, boolean androidClient)
            throws IOException {
        Request.Builder builder = new Request.Builder()
                .url(baseUrl + path)
                .post(RequestBody.create(GSON.toJson(body), JSON));
        if (androidClient) {
            builder.header(HEADER_LORA_CLIENT, CLIENT_ANDROID);
        }
        try (Response response = client.newCall(builder.build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code());
            }
            return GSON.fromJson(response.body().string(), Map.class);
        }
    }

    /**
     * The two-argument overload posts without the android header.
     */
    private void postJson(String path, Map<String, Object> body) throws IOException {
        postJson(path, body, false);
    }

    private void postJson(String path, Map<String, Object> body, boolean androidClient)
            throws IOException {
        Request.Builder builder = new Request.Builder()
                .url(baseUrl + path)
                .post(RequestBody.create(GSON.toJson(body), JSON));
        if (androidClient) {
            builder.header(HEADER_LORA_CLIENT, CLIENT_ANDROID);
        }
        // execute checks only the status and closes the response without reading it.
        execute(builder.build());
    }

    /**
     * Shared GET path for list endpoints. The generic return lets each caller bind T to the list
     * type that matches its Type token, so a mismatched token only surfaces when the elements are
     * used.
     */
    private <T> T getJsonList(String path, Type type) throws IOException {
        Request request = new Request.Builder()
                .url(baseUrl + path)
                .get()
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code());
            }
            return GSON.fromJson(response.body().string(), type);
        }
    }

    private void execute(Request request) throws IOException {
        // try-with-resources closes the response, releasing its connection even when the status
        // check throws.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
        }
    }
}
