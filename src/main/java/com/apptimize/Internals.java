package com.apptimize;

/**
 * Internal helpers shared by the dispatch code. The tracker of the running tasks is
 * {@link ErrorReporter#currentTracker}.
 */
public final class Internals {
    private Internals() {
    }

    /** The name of a task, as the tracker records it: its class name. */
    public static String nameOf(Object task) {
        // Null stays null. Nested and anonymous classes give binary names such as Outer$1.
        return task == null ? null : task.getClass().getName();
    }
}
