package com.apptimize;

import android.view.View;

/**
 * Run on the view's thread after its tracker took a new part of the config: applies the tracker's
 * expected values to the view.
 */
class ListenerBinder extends CallCounter {
    final ViewTracker tracker;

    // the view is the tracker's own, which applyAllValues reads itself (and skips once it is gone)
    ListenerBinder(ViewTracker tracker, View view) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        // Runs on the view's thread, because a view may only be changed from its own thread.
        tracker.applyAllValues();
    }
}
