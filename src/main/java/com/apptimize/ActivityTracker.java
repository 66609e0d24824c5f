package com.apptimize;

import android.app.Activity;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Tracks a current {@link Activity} and the actions queued for it.
 */
class ActivityTracker {

    /**
     * Reference to the current activity;
     */
    private Activity activity;

    /**
     * A queue of actions handed out for the current activity
     */
    private final Queue<ActivityAction> pending;

    final ActivityDispatcher dispatcher;

    ActivityTracker(final ActivityDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        this.pending = new LinkedList<ActivityAction>();
    }

    public synchronized void setActivity(final Activity activity) {
        this.activity = activity;
    }

    public synchronized void clearActivity(final Activity activity) {
        if (activity == this.activity) this.activity = null;
    }

    public synchronized void enqueue(final ActivityAction action) {
        pending.add(action);
    }

    public synchronized ActivityAction dequeue(final Activity activity) {
        if (activity == this.activity && !pending.isEmpty()) {
            return pending.remove();
        }
        return null;
    }

    public synchronized Activity getActivity() {
        return this.activity;
    }

}
