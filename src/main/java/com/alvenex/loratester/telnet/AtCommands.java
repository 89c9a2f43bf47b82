package com.alvenex.loratester.telnet;

/** AT command catalog. */
public final class AtCommands {

    public static final String STATUS = "AT+STATUS";

    /**
     * Every constant here except STOP starts with AT, which matters because normalize adds AT to
     * anything that does not.
     */
    public static final String BASIC = "AT";
    public static final String RESET = "AT+RESET";
    /** Stop command; sent first in every radio macro */
    public static final String STOP = "S";
    public static final String HELP = "AT+H";
    /**
     * Setter prefixes end in "=" and take the value appended directly, e.g. FREQUENCY_HZ +
     * 433000000 gives "AT+FQ=433000000".
     */
    public static final String FREQUENCY_HZ = "AT+FQ=";
    public static final String BANDWIDTH = "AT+BW=";
    public static final String SPREADING_FACTOR = "AT+SF=";
    public static final String POWER_DBM = "AT+PW=";
    public static final String PREAMBLE = "AT+PL=";
    public static final String CODE_RATE = "AT+CR=";
    public static final String TIMEOUT_MS = "AT+TM=";
    /** Switches to the transmit (TX) role */
    public static final String TRANSMIT = "AT+TX";
    /** Switches to the receive (RX) role */
    public static final String RECEIVE = "AT+RX";

    /** Bandwidth values accepted by AT+BW= (kHz) */
    public static final String[] BW_KHZ = {
            "7.81", "10.42", "15.63", "20.83", "31.25", "41.67", "62.5",
            "125", "250", "500"
    };

    /** Coding rates accepted by AT+CR= */
    public static final String[] CODE_RATES = {"4/5", "4/6", "4/7", "4/8"};

    /**
     * Constants only; not instantiable.
     */
    private AtCommands() {
    }
}
