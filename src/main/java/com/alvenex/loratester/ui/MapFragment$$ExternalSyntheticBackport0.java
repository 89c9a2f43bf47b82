/*
 * Declares an empty public final class with no fields or methods.
 */
package com.alvenex.loratester.ui;

public final class MapFragment$$ExternalSyntheticBackport0 {
}
