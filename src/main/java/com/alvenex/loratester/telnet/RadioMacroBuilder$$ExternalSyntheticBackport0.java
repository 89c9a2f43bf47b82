/*
 * Declares an empty final class with no fields or methods.
 */
package com.alvenex.loratester.telnet;

public final class RadioMacroBuilder$$ExternalSyntheticBackport0 {
}
