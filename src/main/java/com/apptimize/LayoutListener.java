package com.apptimize;

import android.view.ViewTreeObserver;

/**
 * A layout pass of a tracked tree may have added views: they are picked up.
 */
class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final EventStore2 store;

    LayoutListener(EventStore2 store) {
        this.store = store;
    }

    @Override
    public void onGlobalLayout() {
        // Not forced: a layout pass only picks up new views and does not rebuild the trees.
        store.scheduleRescan(false);
    }
}
