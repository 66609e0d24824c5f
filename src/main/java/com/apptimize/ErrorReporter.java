package com.apptimize;

/**
 * Breadcrumbs for crash reports: lines added to the library's trace ({@link TraceLogger}: network timings
 * and the like) and, per thread, the library action that is running on it.
 */
public class ErrorReporter {
    private static final String TAG = ErrorReporter.class.getSimpleName();
    /** Threads whose entry is kept once it is idle. */
    public static int maxCachedEntries = 20;
    /** The tracker of the running actions; set by the facade, null when not tracking. */
    public static volatile ErrorReporter currentTracker;

    private final LruCacheMap entries;

    public ErrorReporter() {
        this.entries = new LruCacheMap(this);
    }

    /**
     * Adds a line to the trace.
     */
    public static void log(String line) {
        TraceLogger.trace(ApptimizeOptions.LogLevel.INFO.getTag(), TAG, line, null);
    }

    /**
     * Marks the start of an action on the current thread.
     */
    public synchronized void begin(NamedItem item) {
        long threadId = Thread.currentThread().getId();
        // One entry per thread id, reused across actions.
        CachedEntry entry = entries.get(threadId);
        if (entry == null) {
            entry = new CachedEntry();
            entries.put(threadId, entry);
        }
        // Only the latest name is kept: a nested begin overwrites it, and end does not restore it.
        entry.name = item.getName();
        // Counts the nesting depth; end takes it back down.
        entry.activeCount++;
    }

    /**
     * Marks the end of the innermost action on the current thread.
     */
    public synchronized void end() {
        CachedEntry entry = entries.get(Thread.currentThread().getId());
        // An end with no matching begin is ignored, so the count never goes below zero.
        if (entry != null && entry.activeCount > 0) {
            entry.activeCount--;
        }
    }
}
