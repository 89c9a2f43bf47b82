/*
 * Turns a grid of elevation points indexed by (i, j) into a bitmap with one pixel per cell. Row 0
 * holds the largest i and column 0 the smallest j. Each pixel is coloured from the point's delta
 * through ElevationColorRamp. Cells beyond the radius or without elevation stay fully transparent.
 * The latitude and longitude bounds are widened by half a cell so the bitmap edges cover whole
 * cells.
 */
package com.alvenex.loratester.ui;

import android.graphics.Bitmap;

import com.alvenex.loratester.api.ElevationGridResult;

import java.util.HashMap;
import java.util.Map;

import org.mapsforge.core.model.LatLong;

/**
 * Builds a terrain heatmap bitmap with its WGS84 bounds.
 */
final class ElevationHeatmapBitmap {
    private ElevationHeatmapBitmap() {
    }

    /**
     * The bitmap together with its north-west and south-east corner coordinates for placement on
     * the map.
     */
    static final class Raster {
        final Bitmap bitmap;
        final LatLong northWest;
        final LatLong southEast;

        Raster(Bitmap bitmap, LatLong northWest, LatLong southEast) {
            this.bitmap = bitmap;
            this.northWest = northWest;
            this.southEast = southEast;
        }
    }

    /**
     * Returns null for a missing, failed or empty grid.
     */
    static Raster build(ElevationGridResult grid) {
        if (grid == null || !grid.ok || grid.points == null || grid.points.isEmpty()) {
            return null;
        }
        int minI = Integer.MAX_VALUE;
        int maxI = Integer.MIN_VALUE;
        int minJ = Integer.MAX_VALUE;
        int maxJ = Integer.MIN_VALUE;
        double minLat = Double.MAX_VALUE;
        double maxLat = -Double.MAX_VALUE;
        double minLon = Double.MAX_VALUE;
        double maxLon = -Double.MAX_VALUE;
        // Points keyed by packed (i, j). If an index repeats, the last point wins.
        Map<Long, ElevationGridResult.GridPoint> byIndex = new HashMap<>();
        for (ElevationGridResult.GridPoint p : grid.points) {
            minI = Math.min(minI, p.i);
            maxI = Math.max(maxI, p.i);
            minJ = Math.min(minJ, p.j);
            maxJ = Math.max(maxJ, p.j);
            minLat = Math.min(minLat, p.lat);
            maxLat = Math.max(maxLat, p.lat);
            minLon = Math.min(minLon, p.lon);
            maxLon = Math.max(maxLon, p.lon);
            byIndex.put(pack(p.i, p.j), p);
        }
        int cols = maxJ - minJ + 1;
        int rows = maxI - minI + 1;
        if (cols < 1 || rows < 1) {
            return null;
        }
        int[] pixels = new int[cols * rows];
        // Falls back to a 200 m radius and a 15 m step when the grid gives zero or a negative
        // value.
        double radiusM = grid.radius_m > 0 ? grid.radius_m : 200d;
        double stepM = grid.step_m > 0 ? grid.step_m : 15d;
        for (int row = 0; row < rows; row++) {
            // Rows run from the largest i down, matching the north-west corner taken from maxLat.
            int i = maxI - row;
            for (int col = 0; col < cols; col++) {
                int j = minJ + col;
                // Distance from index (0, 0), with half a step of tolerance. Example: with a 15 m
                // step, i = j = 10 is 212.1 m, beyond 207.5 m, so the cell is skipped.
                double dist = Math.hypot(i * stepM, j * stepM);
                if (dist > radiusM + 0.5d * stepM) {
                    continue;
                }
                ElevationGridResult.GridPoint p = byIndex.get(pack(i, j));
                // Such pixels stay 0, fully transparent. The colour comes from delta_m, not from
                // elevation_m.
                if (p == null || p.elevation_m == null) {
                    continue;
                }
                pixels[row * cols + col] = ElevationColorRamp.deltaToArgb(p.delta_m);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(cols, rows, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, cols, 0, 0, cols, rows);
        // Half a cell in degrees, using about 111320 m per degree. Longitude is divided by the
        // cosine of the middle latitude, floored at 1e-6 to avoid dividing by zero near the poles.
        // For a 15 m step, the latitude margin is about 6.74e-5 degrees.
        double halfStepLat = (stepM / 2d) / 111_320d;
        double halfStepLon = (stepM / 2d) / (111_320d * Math.max(
                Math.cos(Math.toRadians((minLat + maxLat) / 2d)), 1e-6));
        LatLong northWest = new LatLong(maxLat + halfStepLat, minLon - halfStepLon);
        LatLong southEast = new LatLong(minLat - halfStepLat, maxLon + halfStepLon);
        return new Raster(bitmap, northWest, southEast);
    }

    private static long pack(int i, int j) {
        // Puts i in the high 32 bits and j in the low 32 bits. Masking j keeps a negative j from
        // sign-extending over i's bits.
        return ((long) i << 32) ^ (j & 0xffffffffL);
    }
}
