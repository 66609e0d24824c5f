package com.apptimize;

/**
 * When the hub says that the config changed, the view trees are scanned again from scratch.
 */
class EventHubListener {
    final EventStore2 store;

    EventHubListener(EventStore2 store) {
        this.store = store;
    }

    void onChanged() {
        store.reload();
    }
}
