package com.apptimize;

/**
 * Runs library tasks so that a failure in one task is logged and does not escape into the app's
 * thread (UI thread, executor thread).
 */
public final class TaskRunner {
    private TaskRunner() {
    }

    /** Runs the task at once on the calling thread. */
    public static void run(String tag, CallCounter task) {
        try {
            if (ErrorReporter.currentTracker != null) {
                ErrorReporter.currentTracker.begin(task);
            }
            task.run();
        } catch (Throwable t) {
            ApptimizeLog.errorThrowable(tag, String.valueOf(task.getName()), t);
        } finally {
            // end() runs even when the task threw, so the tracker's begin() gets its matching
            // end().
            if (ErrorReporter.currentTracker != null) {
                ErrorReporter.currentTracker.end();
            }
        }
    }

    /** Posts the task to the main thread, where it runs as {@link #run(String, CallCounter)} does. */
    public static void post(final String tag, final Runnable task) {
        AppUtils.postToMain(new CallCounter() {
            @Override
            public void run() {
                // A plain Runnable is wrapped so it gets the same logging and tracking; its name
                // then comes from Internals.nameOf.
                TaskRunner.run(tag, task instanceof CallCounter ? (CallCounter) task : new RunnableTask(task));
            }
        });
    }

    private static class RunnableTask extends CallCounter {
        private final Runnable task;

        RunnableTask(Runnable task) {
            this.task = task;
        }

        @Override
        public void run() {
            task.run();
        }

        @Override
        public String getName() {
            return Internals.nameOf(task);
        }
    }
}
