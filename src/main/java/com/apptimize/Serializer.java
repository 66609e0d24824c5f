package com.apptimize;

/**
 * The runtime's serial queue (held by the {@link SdkContext}, returned by {@code AppInstance.getQueue()}):
 * the readers' tasks run one at a time, so each sees one consistent state. {@link #runAndWait} runs its
 * task on the calling thread (a code-block test's block runs on the app's thread that called it) once no
 * other task runs; a task running on the queue may call it again (the inner task then runs at once).
 */
public final class Serializer {
    static final String TAG = Serializer.class.getSimpleName();

    private final Object lock = new Object();

    /** Runs the task on the calling thread, after the tasks before it; a failure of the task is logged. */
    public void runAndWait(final CallCounter task) {
        // One shared lock orders all tasks; Java monitors are reentrant, so a task holding it can
        // call runAndWait again without deadlock.
        synchronized (lock) {
            TaskRunner.run(TAG, task);
        }
    }
}
