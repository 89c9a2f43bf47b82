/*
 * Gson-mapped chat message; snake_case fields match the JSON keys directly.
 */
package com.alvenex.loratester.api;

/**
 * GET /api/chat
 */
public class ChatMessage {
    public long id;
    public String device_id;
    public String text;
    public double ts;
}
