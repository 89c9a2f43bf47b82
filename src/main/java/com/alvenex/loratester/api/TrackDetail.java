/*
 * Single track with its points, parsed by ServerApi.getTrack; ended_at and the optional per-point
 * readings are boxed, so absent values stay null rather than 0.
 */
package com.alvenex.loratester.api;

import java.util.List;

/**
 * GET /api/tracks/:id
 */
public class TrackDetail {
    public long id;
    public String device_id;
    public String label;
    public double started_at;
    public Double ended_at;
    public List<TrackPoint> points;

    public static class TrackPoint {
        public double lat;
        public double lon;
        public double ts;
        public Double rssi;
        public String role;
        public String meta;
        public Double elevation_m;
        public Double altitude_gps;
    }
}
