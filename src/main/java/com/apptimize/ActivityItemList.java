package com.apptimize;

import java.util.ArrayList;

/**
 * Trigger items of one activity root of the view-tree store: the root's item first.
 */
class ActivityItemList extends ArrayList<Item> {
    /**
     * The store is not kept. The list starts with only the root's item.
     */
    ActivityItemList(EventStore2 store, Item root) {
        add(root);
    }
}
