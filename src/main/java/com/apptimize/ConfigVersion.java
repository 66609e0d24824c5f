package com.apptimize;

/**
 * Base of the library's one-shot computations (the readers behind the facade's calls, the runtime's
 * factories, the service's binder). {@link #compute()} does the work on the calling thread and returns
 * its result.
 * <p>
 * The static ints are obfuscation guards read elsewhere in the tree; they stay 0.
 */
public abstract class ConfigVersion<T> {
    static int flag;
    static int mode;

    /**
     * This runs on the caller's thread; any hand-off to another thread is up to the caller.
     */
    public abstract T compute();
}
