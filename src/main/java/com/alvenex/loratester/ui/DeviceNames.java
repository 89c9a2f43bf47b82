/*
 * Uses the device's trimmed label when it is non-blank, differs from the device id and the id is
 * present; otherwise it uses a non-empty fallback id, else a dash.
 */
package com.alvenex.loratester.ui;

import com.alvenex.loratester.api.DeviceInfo;

/**
 * Best human-readable device name for UI labels.
 */
public final class DeviceNames {
    private DeviceNames() {
    }

    public static String displayName(DeviceInfo device, String fallbackId) {
        if (device != null && device.label != null) {
            String label = device.label.trim();
            if (!label.isEmpty() && device.device_id != null && !label.equals(device.device_id)) {
                return label;
            }
        }
        if (fallbackId != null && !fallbackId.isEmpty()) {
            return fallbackId;
        }
        return "—";
    }
}
