/*
 * Gson-mapped paired recording session; the per-device track ids are boxed Longs, so a missing id
 * reads as null rather than 0.
 */
package com.alvenex.loratester.api;

/** Сессия парной записи треков. */
public class PairedTrackSession {
    public long id;
    public String initiator;
    public String device_a;
    public String device_b;
    public String status;
    public double created_at;
    public double start_at;
    public boolean ready;
    public double server_time;
    public Long track_id_a;
    public Long track_id_b;
}
