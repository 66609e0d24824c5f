package com.apptimize;

/** Opaque guard flags read by loops of the tree; they stay false/0. */
public final class ControlFlags {
    public static boolean breakLoops;
    public static int branch;

    private ControlFlags() {
    }
}
