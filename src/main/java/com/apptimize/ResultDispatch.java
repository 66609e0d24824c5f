/*
 * Delivers one evaluation result, captured when the task is made, to each listener of the owning
 * LogContext when run. Each listener's onResult gets the same serial, snapshot, state and
 * participant counts.
 */
package com.apptimize;

import java.util.Map;

/**
 * Hands one evaluation result of {@link LogContext} to each of its listeners.
 */
class ResultDispatch implements Runnable {
    final LogContext owner;
    private final int serial;
    private final ConfigSnapshot snapshot;
    private final ExperimentState state;
    private final Map<Integer, Integer> participantCounts;

    ResultDispatch(LogContext owner, int serial, ConfigSnapshot snapshot, ExperimentState state, Map<Integer, Integer> participantCounts) {
        this.owner = owner;
        this.serial = serial;
        this.snapshot = snapshot;
        this.state = state;
        this.participantCounts = participantCounts;
    }

    @Override
    public void run() {
        // The owner's listeners are read when the task runs, not when it is made.
        for (Listener listener : owner.listeners) {
            listener.onResult(serial, snapshot, state, participantCounts);
        }
    }
}
