/*
 * Bundles the inputs of one evaluation request. Every field is final and is set once by the full
 * constructor, which also records when the request was made.
 */
package com.apptimize;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * One request queued on {@link LogContext}: what to evaluate and with which inputs.
 * The one-argument form is the empty accumulator that queued requests are merged into
 * (type NONE, serial -1).
 */
class SyncRequest {
    final LogContext owner;
    final RequestType type;
    final Integer serial;
    final ExperimentTree tree;
    final boolean bypassOverrides;
    final String userId;
    final String sessionId;
    final boolean alwaysRun;
    final ConfigSnapshot configSnapshot;
    /**
     * The two id sets and the counts map are stored by reference, not copied, so later changes
     * made through the caller's collections show through here.
     */
    final Set<Long> enrolled;
    final Set<Long> requested;
    final boolean fullPopulate;
    final EvalContext context;
    final String trigger;
    final Map<Integer, Integer> participantCounts;
    // System.nanoTime() when the request was made.
    final long timestamp;

    SyncRequest(LogContext owner) {
        // The two id sets start as immutable empty sets rather than null. Every other reference
        // field is null and each flag is false, with a serial of -1 autoboxed into the Integer
        // field.
        this(owner, RequestType.NONE, -1, null, false, null, null, false, null,
                Collections.<Long>emptySet(), Collections.<Long>emptySet(), false, null, null, null);
    }

    SyncRequest(LogContext owner, RequestType type, Integer serial, ExperimentTree tree, boolean bypassOverrides, String userId, String sessionId, boolean alwaysRun, ConfigSnapshot configSnapshot, Set<Long> enrolled, Set<Long> requested, boolean fullPopulate, EvalContext context, String trigger, Map<Integer, Integer> participantCounts) {
        this.owner = owner;
        this.type = type;
        this.serial = serial;
        this.tree = tree;
        this.bypassOverrides = bypassOverrides;
        this.userId = userId;
        this.sessionId = sessionId;
        this.alwaysRun = alwaysRun;
        this.configSnapshot = configSnapshot;
        this.enrolled = enrolled;
        this.requested = requested;
        this.fullPopulate = fullPopulate;
        this.context = context;
        this.trigger = trigger;
        this.participantCounts = participantCounts;
        // The timestamp comes from System.nanoTime, so it means something only as a difference
        // from another nanoTime reading, never as a wall-clock date.
        this.timestamp = System.nanoTime();
    }
}
