/*
 * Declares an empty final class with no members; nothing in it runs.
 */
package com.alvenex.loratester;

public final class TelemetryUploader$$ExternalSyntheticBackport0 {
}
