package com.apptimize;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs a task (the configuration refresh) every interval once {@link #reset()} started it, until
 * {@link #stop()}. {@link #reset()} restarts the interval.
 */
public class PollingTimer {
    static final String TAG = PollingTimer.class.getSimpleName();
    /**
     * One daemon thread serves every timer, so a slow task delays the other timers, and the timers
     * do not keep the process alive.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ApptimizePollingTimer");
            thread.setDaemon(true);
            return thread;
        }
    });

    /** The refresh interval of the live session. */
    public static final long DEFAULT_INTERVAL_MS = 60000L;

    /**
     * Volatile because setTask can run on any thread while ticks read it on the scheduler thread.
     */
    private volatile Runnable task;
    private final long intervalMs;
    private ScheduledFuture<?> future;

    public PollingTimer(Runnable task, long intervalMs) {
        this.task = task;
        this.intervalMs = intervalMs;
    }

    /** The task run at each tick (nothing runs while it is null). */
    public void setTask(Runnable task) {
        this.task = task;
    }

    public synchronized void reset() {
        // The old schedule is cancelled first, so each timer has at most one schedule.
        stop();
        // With a fixed delay, each run starts an interval after the previous one ends; at 60000
        // ms, the first run comes 60 s after reset.
        future = SCHEDULER.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                Runnable current = task;
                if (current == null) {
                    return;
                }
                try {
                    current.run();
                } catch (RuntimeException e) {
                    ApptimizeLog.errorTaggedThrowable(TAG, "The refresh failed", e);
                }
            }
        }, intervalMs, intervalMs, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (future != null) {
            // false lets a tick that is already running finish.
            future.cancel(false);
            future = null;
        }
    }
}
