package com.apptimize;

import java.util.ArrayList;

/**
 * Trigger items of one object root of the view-tree store: the root's item first.
 */
class ObjectItemList extends ArrayList<Item> {
    /**
     * Starts with exactly one element, the root item, even if root is null.
     */
    ObjectItemList(EventStore2 store, Item root) {
        add(root);
    }
}
