package com.apptimize;

import java.util.concurrent.CountDownLatch;

/**
 * Posted by {@link EventQueue#startSync()}: runs on the event thread after the work posted before it,
 * waits for the queue thread, then ends the sync.
 */
class QueueSyncTask implements Runnable {
    private final EventQueue queue;
    private final CountDownLatch latch;

    QueueSyncTask(EventQueue queue, CountDownLatch latch) {
        this.queue = queue;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            queue.ensureHandler();
        } finally {
            // In a finally block, so the sync ends even when ensureHandler throws.
            queue.finishSync();
        }
    }
}
