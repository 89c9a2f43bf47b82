/*
 * Nearest-hill response parsed by ServerApi.findNearestHill; center and hill share HillPoint,
 * whose boxed fields stay null when the server omits them.
 */
package com.alvenex.loratester.api;

/**
 * Ответ GET /api/elevation/nearest-hill
 */
public class NearestHillResult {
    public boolean ok;
    public String error;
    public HillPoint center;
    public HillPoint hill;
    public double radius_m;
    public int candidates;

    public static class HillPoint {
        public double lat;
        public double lon;
        public Double elevation_m;
        public Double dist_m;
        public Double prominence_m;
        public Boolean is_local_max;
    }
}
