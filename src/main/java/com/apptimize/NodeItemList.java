package com.apptimize;

import java.util.ArrayList;

/**
 * Trigger items of one popup root of the view-tree store: the root's item first.
 */
class NodeItemList extends ArrayList<Item> {
    final EventStore2 store;

    NodeItemList(EventStore2 store, Item root) {
        this.store = store;
        add(root);
    }
}
