/*
 * Elevation grid response that ServerApi.getElevationGrid parses with Gson: an ok flag with
 * optional error text, the center point, the radius and step, the delta range, and the list of
 * grid points.
 */
package com.alvenex.loratester.api;

import java.util.List;

/**
 * GET /api/elevation/grid
 */
public class ElevationGridResult {
    public boolean ok;
    public String error;
    public Center center;
    public double radius_m;
    public double step_m;
    public double min_delta_m;
    public double max_delta_m;
    public List<GridPoint> points;

    public static class Center {
        public double lat;
        public double lon;
        public double elevation_m;
    }

    public static class GridPoint {
        public int i;
        public int j;
        public double lat;
        public double lon;
        public double dist_m;
        /**
         * Boxed, so a point without elevation data stays null, while delta_m falls back to 0.
         */
        public Double elevation_m;
        public double delta_m;
    }
}
