package com.apptimize;

/** Once the attributes are saved, the tracker tells the other processes its new checksum. */
class OnStopHandler extends Worker.Handler {
    private final Tracker tracker;

    OnStopHandler(Tracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onSaved() {
        // Called from onSaved, so onStop runs after the save finishes.
        tracker.onStop();
    }
}
