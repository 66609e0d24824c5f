package com.apptimize;

/**
 * Scans the view trees again: a forced scan rebuilds each tree, a plain one picks up the views that
 * appeared; then the page is sent again.
 */
class InternalMarker extends CallCounter {
    final EventStore2 store;
    final boolean forced;

    InternalMarker(EventStore2 store, boolean forced) {
        this.store = store;
        this.forced = forced;
    }

    @Override
    public void run() {
        for (ViewNode node : store.getAllViews()) {
            if (forced) {
                node.reset();
            } else {
                node.refresh();
            }
        }
        // Flushed once after the loop, so the page goes out with every tree already updated.
        store.flushViews();
    }
}
