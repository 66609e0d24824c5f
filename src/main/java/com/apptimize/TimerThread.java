package com.apptimize;

/**
 * The background timer of a {@link LifecycleWatcher}: unless cancelled within its delay, it tells the
 * parts of the hook session that the app went to the background (their {@code onPause}).
 */
class TimerThread extends Thread {
    final long delayMs;
    private volatile boolean cancelled;

    /** The watcher is not kept: the timer reaches the session through {@link LifecycleWatcher#settings}. */
    TimerThread(LifecycleWatcher watcher, long delayMs) {
        this.delayMs = delayMs;
    }

    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException e) {
            // An interrupted sleep ends the timer without pausing, just as cancel() does.
            return;
        }
        // The flag is volatile, so a cancel() from another thread during the sleep is seen here.
        if (cancelled) {
            return;
        }
        ApptimizeLog.debugNoTrace(LifecycleWatcher.TAG, "In the background for " + delayMs + " ms");
        // The field is read once, so the null check and the call use the same value.
        SdkContext settings = LifecycleWatcher.settings;
        if (settings != null) {
            settings.getSession().pauseAll();
        }
    }
}
