package com.alvenex.loratester.location;

/**
 * Coordinate checks and great-circle distance.
 */
public final class GeoUtils {

    private static final double EARTH_RADIUS_M = 6_371_000d;

    private GeoUtils() {
    }

    /** A finite latitude in [-90, 90] and longitude in [-180, 180]. */
    public static boolean isValidCoordinate(double lat, double lon) {
        return Double.isFinite(lat) && Double.isFinite(lon)
                && lat >= -90d && lat <= 90d
                && lon >= -180d && lon <= 180d;
    }

    /** For the server's nullable fields: a missing value is not a coordinate. */
    public static boolean isValidCoordinate(Double lat, Double lon) {
        return lat != null && lon != null && isValidCoordinate(lat.doubleValue(), lon.doubleValue());
    }

    public static double haversineMeters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1d, Math.sqrt(a)));
    }
}
