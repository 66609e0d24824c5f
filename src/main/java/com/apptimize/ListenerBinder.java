package com.apptimize;

import android.view.View;

/**
 * Run on the view's thread after its tracker took a new part of the config: applies the tracker's
 * expected values to the view.
 */
class ListenerBinder extends CallCounter {
    final ViewTracker tracker;
    final View view;

    ListenerBinder(ViewTracker tracker, View view) {
        this.tracker = tracker;
        this.view = view;
    }

    @Override
    public void run() {
        if (tracker.getViewRef().get() != view) {
            return;
        }
        tracker.applyAllValues();
    }
}
