package com.apptimize;

/**
 * A lock that may be taken more than once by its holder: every {@link #acquire()} is matched by one
 * {@link #release()}.
 */
public abstract class CountedLock {
    static final String logTag = CountedLock.class.getSimpleName();

    public abstract void acquire();

    /**
     * The lock is freed only when the releases match the acquires; three acquires need three
     * releases.
     */
    public abstract void release();
}
