package com.apptimize;

/**
 * A part whose state is kept in step across the app's processes through an {@link EventTracker}
 * (built by {@link MethodBinder}). The session calls {@link #onPause()} when the app goes to the background
 * and {@link #onStart()} when another process reset the shared state; {@link #getStateValue()} is the value
 * compared between processes after a change was applied.
 */
public interface Lifecycle {
    /** The current state value (a checksum or a flag); equal values mean equal state. */
    long getStateValue();

    void onStart();

    void onPause();

    void onStop();

    /** Called after a change from another process (or a hooked call) was applied to this part. */
    default void notifyChanged() {
    }
}
