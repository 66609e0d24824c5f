package com.apptimize;

import android.view.ViewTreeObserver;

/**
 * A tracked tree scrolled: the page (view positions) is sent again.
 */
class ScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    final EventStore2 store;

    ScrollListener(EventStore2 store) {
        this.store = store;
    }

    @Override
    public void onScrollChanged() {
        // Every scroll event sends the page again; nothing here throttles it.
        store.flushViews();
    }
}
