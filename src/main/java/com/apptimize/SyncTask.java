package com.apptimize;

/**
 * Runnable that drains a LogContext's request queue; LogContext.enqueue schedules it when no drain
 * is active.
 */
class SyncTask implements Runnable {
    final LogContext logContext;

    SyncTask(final LogContext logContext) {
        this.logContext = logContext;
    }

    @Override
    public void run() {
        logContext.drainQueue();
    }
}
