package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes the root path items of the view trees: one item per kind of root (activity, popup, app object),
 * root class, class of the activity the root shows in (or null) and index. The items are cached, so one
 * root always gets the same item.
 */
public final class ItemFactory {
    private static final Map<List<Object>, Item> cache = new HashMap<List<Object>, Item>();

    private ItemFactory() {
    }

    public static Item create(String kind, Class cls, Class relativeTo) {
        return createIndexed(kind, cls, relativeTo, null);
    }

    public static synchronized Item createIndexed(String kind, Class cls, Class relativeTo, Integer index) {
        List<Object> key = Arrays.<Object>asList(kind, cls, relativeTo, index);
        Item item = cache.get(key);
        if (item == null) {
            item = new Item(new ClassSelector(cls, index, kind));
            cache.put(key, item);
        }
        return item;
    }
}
