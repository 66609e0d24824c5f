package com.apptimize;

import android.view.View;

/**
 * Writes the expected value of one binding into the view again, after the app called one of the binding's
 * setters on it (run at once under the dispatcher's thread guard).
 */
class ScheduledApply extends CallCounter {
    final ViewTracker tracker;
    final ViewPropertyBinding<?, ?, ?> binding;
    final View view;

    ScheduledApply(ViewTracker tracker, ViewPropertyBinding<?, ?, ?> binding, View view) {
        this.tracker = tracker;
        this.binding = binding;
        this.view = view;
    }

    @Override
    public void run() {
        // The expected value is read when this runs, not when it was scheduled, so a value changed
        // in between is the one applied.
        new ValueApplier(tracker, binding, view, tracker.expectedValues.get(binding)).run();
    }
}
