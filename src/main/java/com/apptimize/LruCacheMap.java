/*
 * Keeps CachedEntry values by Long key in access order, so each read moves an entry to the end and
 * the least recently used sits first.
 */
package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

class LruCacheMap extends LinkedHashMap<Long, CachedEntry> {

    final ErrorReporter reporter;

    LruCacheMap(ErrorReporter reporter) {
        // Initial capacity 50 and load factor 0.5; true selects access order instead of insertion
        // order.
        super(50, 50/100f, true);
        this.reporter = reporter;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<Long, CachedEntry> eldest) {
        // After a put, the eldest entry goes only when the map is over the limit and that entry
        // has no active users; otherwise the map grows past the limit.
        return size() > ErrorReporter.maxCachedEntries
                && eldest.getValue().activeCount == 0;
    }
}
