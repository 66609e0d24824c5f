package com.apptimize;

import java.util.ArrayList;

/**
 * Trigger items of one popup root of the view-tree store: the root's item first.
 */
class NodeItemList extends ArrayList<Item> {
    /**
     * Starts with exactly one element, the root item, even if root is null.
     */
    NodeItemList(EventStore2 store, Item root) {
        add(root);
    }
}
