package com.apptimize;

/**
 * Flag read by guard lines (always 0).
 */
public class GlobalCounter {
    /**
     * Static int: it stays 0 unless something assigns it.
     */
    public static int value;
}
