package com.apptimize;

/**
 * Holds the loop guard flag read by guard lines (always 0).
 */
public final class LoopGuard {
    /**
     * Public and not final, but never assigned here; its default is 0.
     */
    public static int flag;

    private LoopGuard() {
    }
}
