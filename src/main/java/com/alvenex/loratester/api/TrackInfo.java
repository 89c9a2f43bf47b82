/*
 * Summary row returned by listTracks; ended_at stays null when the server omits it.
 */
package com.alvenex.loratester.api;

/**
 * GET /api/tracks?device_id=
 */
public class TrackInfo {
    public long id;
    public String device_id;
    public String label;
    public double started_at;
    public Double ended_at;
    public int point_count;
}
