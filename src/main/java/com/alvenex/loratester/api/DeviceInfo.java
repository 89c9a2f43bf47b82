/*
 * Device entry from the device list; boxed Double fields stay null when the server omits them,
 * while last_seen defaults to zero.
 */
package com.alvenex.loratester.api;

/**
 * GET /api/devices
 */
public class DeviceInfo {
    public String device_id;
    public String label;
    public String role;
    public Double lat;
    public Double lon;
    public Double ts;
    public Double rssi;
    public Double range_m;
    public String raw_frame;
    public String meta;
    public double last_seen;
}
