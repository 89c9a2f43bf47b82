/*
 * Declares an empty final class in this package, with no fields or methods.
 */
package com.alvenex.loratester.telnet;

public final class TelnetClient$$ExternalSyntheticBackportWithForwarding0 {
}
