/*
 * Gson-mapped command between devices, as returned by the pending-commands poll; delivered_at is a
 * boxed Double, so a missing value stays null instead of zero.
 */
package com.alvenex.loratester.api;

import java.util.Map;

/**
 * Команда координации между устройствами.
 * Сервер: GET /api/commands/pending
 */
public class DeviceCommand {
    public long id;
    public String from_device_id;
    public String to_device_id;
    public String kind;
    public Map<String, Object> payload;
    public double created_at;
    public Double delivered_at;
}
