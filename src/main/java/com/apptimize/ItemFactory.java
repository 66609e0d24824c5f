package com.apptimize;

/**
 * Makes the trigger items of the view-tree roots: one item per kind of root (activity, popup, app object),
 * root class and index (the class of the activity the root shows in does not enter the item). The items
 * come from the {@link SelectorFactory} cache, so one root always gets the same item.
 */
public final class ItemFactory {
    private ItemFactory() {
    }

    public static Item create(String kind, Class cls, Class relativeTo) {
        return createIndexed(kind, cls, relativeTo, null);
    }

    public static Item createIndexed(String kind, Class cls, Class relativeTo, Integer index) {
        // Argument order here is class, kind, index. relativeTo is not read, so roots in different
        // activities share an item.
        return SelectorFactory.getCached(cls, kind, index);
    }
}
