package com.apptimize;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * The runtime's serial queue (held by the {@link SdkContext}, returned by {@code AppInstance.getQueue()}):
 * the readers' tasks run one at a time on the queue's own thread, so each sees one consistent state.
 * {@link #runAndWait} blocks the caller until its task has run; a task running on the queue may call it
 * again (the inner task then runs at once).
 */
public final class Serializer {
    static final String TAG = Serializer.class.getSimpleName();

    private final ExecutorService executor;
    private volatile Thread worker;

    public Serializer() {
        this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new NamedThread(runnable, TAG);
                thread.setDaemon(true);
                worker = thread;
                return thread;
            }
        });
    }

    /** Runs the task on the queue and returns once it has run; a failure of the task is logged. */
    public void runAndWait(final CallCounter task) {
        if (Thread.currentThread() == worker) {
            TaskRunner.run(TAG, task);
            return;
        }
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                TaskRunner.run(TAG, task);
            }
        });
        boolean interrupted = false;
        while (true) {
            try {
                future.get();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            } catch (ExecutionException e) {
                ApptimizeLog.errorThrowable(TAG, String.valueOf(task.getName()), e.getCause());
                break;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
