package com.apptimize;

/**
 * Told when the state of a controller changed, and when it should try again later.
 */
public interface StateListener {
    /**
     * Takes no arguments: the implementer reads whatever state it needs itself.
     */
    void handleState();

    void scheduleRetry();
}
