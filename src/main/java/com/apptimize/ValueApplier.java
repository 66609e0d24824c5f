package com.apptimize;

import android.view.View;

/**
 * Writes an expected value into a view property (posted to the view by its tracker). The tracker is marked
 * as updating meanwhile, so the hooked setter does not take the write for a change made by the app.
 */
class ValueApplier extends CallCounter {
    final ViewTracker tracker;
    final ViewPropertyBinding<?, ?, ?> binding;
    final View view;
    final Object value;

    ValueApplier(ViewTracker tracker, ViewPropertyBinding<?, ?, ?> binding, View view, Object value) {
        this.tracker = tracker;
        this.binding = binding;
        this.view = view;
        this.value = value;
    }

    @Override
    public void run() {
        // The earlier flag is restored rather than cleared, so a write nested in another update
        // leaves the tracker still marked as updating.
        boolean wasUpdating = tracker.updating;
        tracker.updating = true;
        try {
            binding.write(view, value);
        } finally {
            tracker.updating = wasUpdating;
        }
    }
}
