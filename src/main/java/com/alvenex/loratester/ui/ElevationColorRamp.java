/*
 * Maps an elevation difference in metres to a semi-transparent colour. Fixed stops sit at -8, -2,
 * 2 and 8 m, with linear blends between neighbours and solid colours beyond the ends. Example: 0 m
 * blends halfway from (79,195,247) to (0,255,136) and gives (40,225,192).
 */
package com.alvenex.loratester.ui;

/**
 * Terrain palette for elevation delta: deep blue (lower) through light blue, green and amber to brown (higher).
 */
final class ElevationColorRamp {
    /**
     * Alpha of 140 out of 255 for every stop, so blends between stops keep it at 140.
     */
    private static final int ALPHA = 140;

    private ElevationColorRamp() {
    }

    static int deltaToArgb(double deltaM) {
        if (deltaM <= -8d) {
            return argb(26, 74, 140);
        }
        if (deltaM <= -2d) {
            return lerp(argb(26, 74, 140), argb(79, 195, 247), (deltaM + 8d) / 6d);
        }
        if (deltaM <= 2d) {
            return lerp(argb(79, 195, 247), argb(0, 255, 136), (deltaM + 2d) / 4d);
        }
        if (deltaM <= 8d) {
            return lerp(argb(0, 255, 136), argb(255, 193, 7), (deltaM - 2d) / 6d);
        }
        return argb(139, 90, 43);
    }

    private static int argb(int r, int g, int b) {
        // With alpha 140 the top bit is set, so the packed int is negative, which is normal for
        // Android colour ints.
        return (ALPHA << 24) | (r << 16) | (g << 8) | b;
    }

    private static int lerp(int from, int to, double t) {
        // Clamped so a fraction just outside 0 to 1 cannot push a channel past its endpoints.
        t = Math.max(0d, Math.min(1d, t));
        // The unsigned shift keeps alpha's sign bit from spreading into the extracted byte.
        int a = (int) Math.round(((from >>> 24) & 0xff) + (((to >>> 24) & 0xff) - ((from >>> 24) & 0xff)) * t);
        int r = (int) Math.round(((from >> 16) & 0xff) + (((to >> 16) & 0xff) - ((from >> 16) & 0xff)) * t);
        int g = (int) Math.round(((from >> 8) & 0xff) + (((to >> 8) & 0xff) - ((from >> 8) & 0xff)) * t);
        int b = (int) Math.round((from & 0xff) + (((to & 0xff) - (from & 0xff))) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
