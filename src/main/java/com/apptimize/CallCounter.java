package com.apptimize;

/**
 * Base of the library's units of work: a {@link Runnable} that can be posted to a view, run under the
 * dispatcher's thread guard or put on a {@link TaskQueue}. Its name (the class name) identifies it to the
 * execution tracker ({@link ErrorReporter#currentTracker}).
 */
public abstract class CallCounter implements Runnable, NamedItem {
    public static int count;
    public static int state;

    public abstract void run();

    /**
     * The tracker identifies the task by this name, so renaming a subclass changes what it
     * reports.
     */
    public String getName() {
        return Internals.nameOf(this);
    }
}
