package com.apptimize;

import java.util.List;

/**
 * Drops the visual config: the trees get an empty config (the views stop being held to experiment values)
 * and the stores forget the trees and their triggers.
 */
class ResetTask extends CallCounter {
    final EventStore2 store;

    ResetTask(EventStore2 store) {
        this.store = store;
    }

    @Override
    public void run() {
        // Set before the loop, so every node applies the same empty index.
        store.settings = PathIndex.empty();
        List<ViewNode> nodes = store.getAllViews();
        for (ViewNode node : nodes) {
            node.applyPaths(store.settings);
            node.release();
            store.sink.clear(node.getEvent());
        }
        // The stores are cleared only after every node is reset; the page is then sent again.
        store.clearStores();
        store.flushViews();
    }
}
