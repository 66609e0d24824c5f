package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

/**
 * The library's shared threads: {@link #executor}, the worker pool (set at setup from
 * {@link ExecutorProvider}), and {@link #scheduler} for delayed work (timeouts).
 */
final class ExecutorHolder {
    static volatile ExecutorService executor;
    static final ScheduledExecutorService scheduler;

    static {
        // One thread: delayed tasks run one at a time, so a slow task holds back the ones after
        // it.
        ScheduledThreadPoolExecutor timers = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new NamedThread(runnable, ExecutorHolder.class.getSimpleName());
                // A daemon thread, so pending timers do not keep the process alive.
                thread.setDaemon(true);
                return thread;
            }
        });
        // Cancelled tasks are removed at once instead of staying queued until their delay ends.
        timers.setRemoveOnCancelPolicy(true);
        scheduler = timers;
    }

    private ExecutorHolder() {
    }
}
