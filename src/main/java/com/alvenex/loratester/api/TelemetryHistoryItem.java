/*
 * One stored telemetry row from the history query; meta is declared as a string here, while
 * postTelemetry may send it as a nested object.
 */
package com.alvenex.loratester.api;

/**
 * GET /api/telemetry — история телеметрии устройства.
 */
public class TelemetryHistoryItem {
    public long id;
    public String device_id;
    public Double lat;
    public Double lon;
    public double ts;
    public Double rssi;
    public Double range_m;
    public String role;
    public String source;
    public String meta;
}
