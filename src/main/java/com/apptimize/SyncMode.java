package com.apptimize;

/**
 * Why a strategy ({@link EventDispatcher2}) is asked to prepare a configuration:
 * FRESH for a tree that has just been received, CACHED for the stored tree being applied again
 * (strategies then use what they already have on disk at once).
 */
public enum SyncMode {
    FRESH,
    CACHED
}
