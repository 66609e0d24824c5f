package com.apptimize;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Breadcrumbs for crash reports: the last lines logged by the library (network timings and the like) and,
 * per thread, the library action that is running on it.
 */
public class ErrorReporter {
    /** Threads whose entry is kept once it is idle. */
    public static int maxCachedEntries = 20;
    /** Lines kept by {@link #log(String)}. */
    public static int maxLogLines = 50;
    /** The tracker of the running actions; set by the facade, null when not tracking. */
    public static volatile ErrorReporter currentTracker;

    private static final LinkedList<String> lines = new LinkedList<String>();

    private final LruCacheMap entries;

    public ErrorReporter() {
        this.entries = new LruCacheMap(this);
    }

    /**
     * Adds a line to the breadcrumbs, dropping the oldest one when full.
     */
    public static void log(String line) {
        synchronized (lines) {
            lines.addLast(line);
            while (lines.size() > maxLogLines) {
                lines.removeFirst();
            }
        }
    }

    /**
     * The breadcrumbs, oldest first.
     */
    public static List<String> getLines() {
        synchronized (lines) {
            return new ArrayList<String>(lines);
        }
    }

    /**
     * Marks the start of an action on the current thread.
     */
    public synchronized void begin(NamedItem item) {
        long threadId = Thread.currentThread().getId();
        CachedEntry entry = entries.get(threadId);
        if (entry == null) {
            entry = new CachedEntry(item != null ? item.getName() : null);
            entries.put(threadId, entry);
        } else {
            entry.name = item != null ? item.getName() : null;
        }
        entry.activeCount++;
        entry.lastUsed = System.currentTimeMillis();
    }

    /**
     * Marks the end of the innermost action on the current thread.
     */
    public synchronized void end() {
        CachedEntry entry = entries.get(Thread.currentThread().getId());
        if (entry != null && entry.activeCount > 0) {
            entry.activeCount--;
        }
    }
}
