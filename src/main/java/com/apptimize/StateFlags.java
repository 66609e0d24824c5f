package com.apptimize;

/**
 * Holder of an obfuscation guard flag (normally false).
 */
public final class StateFlags {
    /**
     * A plain static, not volatile: false until some code sets it.
     */
    public static boolean flag;

    private StateFlags() {
    }
}
