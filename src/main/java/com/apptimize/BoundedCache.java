package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A thread-safe map that holds at most {@code capacity} entries and drops the least recently used one
 * when it is full.
 */
public class BoundedCache<K, V> {
    private final Map<K, V> map;

    public BoundedCache(final int capacity) {
        // Access order (true) makes a get count as use, so eviction drops the entry least recently
        // read or written.
        this.map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // Evicts right after the put that makes the size capacity + 1; for example,
                // capacity 2 keeps 2 entries.
                return size() > capacity;
            }
        };
    }

    /**
     * Synchronized even for reads, because with access order a get reorders the map.
     */
    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized void put(K key, V value) {
        map.put(key, value);
    }
}
