package com.apptimize;

/**
 * The current time for targeting conditions, taken from the library's clock (server-corrected).
 */
public class TimeProvider {
    private final ServerClock clock;

    public TimeProvider(ServerClock clock) {
        this.clock = clock;
    }

    /** Milliseconds since the epoch. */
    public long now() {
        // This is server-corrected, so it can differ from the device's own clock.
        return clock.currentTime();
    }
}
