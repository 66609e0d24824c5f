package com.apptimize;

/**
 * Holds the flag read by guard lines (always 0).
 */
public final class HashGuard {
    /**
     * Static int: it stays 0 unless something assigns it.
     */
    public static int flag;

    private HashGuard() {
    }
}
