package com.apptimize;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The attribute store of {@link Tracker}: one map of attributes per {@link Category}.
 * Not synchronized: its owner locks.
 */
public class KeyProvider {
    private final Map<Category, Map<String, Object>> values = new EnumMap<Category, Map<String, Object>>(Category.class);

    public KeyProvider() {
    }

    /** The category read by default. */
    public static Category getDefault() {
        return Category.DEFAULT;
    }

    /** All attributes, the later categories overriding the earlier ones; sorted by name. */
    public Map<String, Object> getAll() {
        // The TreeMap keeps the names sorted.
        Map<String, Object> all = new TreeMap<String, Object>();
        // Categories are walked in declaration order, and putAll overwrites, so a later category
        // wins on a name clash.
        for (Category category : Category.values()) {
            all.putAll(getCategory(category));
        }
        return all;
    }

    /** Merges the values into the category (a null value removes the name); true when something changed. */
    public boolean merge(Category category, Map<String, Object> map) {
        Map<String, Object> current = values.get(category);
        // The category map is created on the first merge, even when that merge changes nothing.
        if (current == null) {
            current = new HashMap<String, Object>();
            values.put(category, current);
        }
        boolean changed = false;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // The old value returned by remove or put decides whether anything changed. Removing a
            // missing name gives null, equal to the null value, so nothing changed.
            Object old = entry.getValue() == null ? current.remove(entry.getKey())
                    : current.put(entry.getKey(), entry.getValue());
            if (!ErrorUtils.equalsNullSafe(old, entry.getValue())) {
                changed = true;
            }
        }
        return changed;
    }

    public void clear(Category category) {
        values.remove(category);
    }

    public Map<String, Object> getCategory(Category category) {
        Map<String, Object> map = values.get(category);
        // Returns a copy so callers cannot alter the store. A category never merged gives a
        // read-only empty map.
        return map == null ? Collections.<String, Object>emptyMap() : new HashMap<String, Object>(map);
    }

    /**
     * Categories are merged in the scope's order, with later ones overriding.
     */
    public Map<String, Object> getScope(Scope scope) {
        Map<String, Object> result = new HashMap<String, Object>();
        for (Category category : scope.getCategories()) {
            result.putAll(getCategory(category));
        }
        return result;
    }

    public Object getValue(Category category, String name) {
        Map<String, Object> map = values.get(category);
        return map == null ? null : map.get(name);
    }
}
