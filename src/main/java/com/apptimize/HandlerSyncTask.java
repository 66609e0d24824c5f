package com.apptimize;

import java.util.concurrent.CountDownLatch;

/** Runs on the queue thread once the work posted before it is done, and releases the waiting thread. */
class HandlerSyncTask implements Runnable {
    private final CountDownLatch latch;

    HandlerSyncTask(EventQueue queue, CountDownLatch latch) {
        this.latch = latch;
    }

    @Override
    public void run() {
        // A single countDown: a latch made with count 1 opens here.
        latch.countDown();
    }
}
