package com.apptimize;

/**
 * The view-tree store's listener on its {@link EventHub}.
 */
class EventHubListener {
    /**
     * Holds no reference to the store.
     */
    EventHubListener(EventStore2 store) {
    }
}
