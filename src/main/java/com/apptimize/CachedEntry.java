package com.apptimize;

/**
 * What the {@link ErrorReporter} keeps per thread: the name of the action that runs on it and how many
 * actions are open on it (nested calls).
 */
class CachedEntry {
    String name;
    /**
     * Above one while calls on the thread are nested.
     */
    int activeCount;
}
