package com.apptimize;

/**
 * One evaluation result of {@link LogContext}: the snapshot to persist and the experiment state.
 */
class ResultPair {
    /**
     * All fields are final: a pair does not change once it is made.
     */
    final LogContext owner;
    final ConfigSnapshot snapshot;
    final ExperimentState state;

    ResultPair(LogContext owner, ConfigSnapshot snapshot, ExperimentState state) {
        this.owner = owner;
        this.snapshot = snapshot;
        this.state = state;
    }
}
