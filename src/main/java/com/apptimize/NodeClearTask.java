package com.apptimize;

/**
 * A popup or dialog went away: its view tree is dropped and its path leaves the session.
 */
class NodeClearTask extends CallCounter {
    final EventStore2 store;
    final ObjectWrapper popup;

    NodeClearTask(EventStore2 store, ObjectWrapper popup) {
        this.store = store;
        this.popup = popup;
    }

    @Override
    public void run() {
        // Removing first means each popup's tree is released only once. If the popup was not
        // present, only flushViews runs.
        ViewNode node = store.nodeViews.remove(popup);
        if (node != null) {
            node.release();
            store.sink.clear(node.getEvent());
        }
        // Runs even when nothing was removed.
        store.flushViews();
    }
}
