package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The completion handed to each strategy by {@link LogContext}: counts the latch down when the strategy
 * is done, and clears the shared flag when it failed.
 */
class StrategyCallback implements LoadCallback {
    final LogContext owner;
    private final CountDownLatch latch;
    private final AtomicBoolean allMatched;

    StrategyCallback(LogContext owner, CountDownLatch latch, AtomicBoolean allMatched) {
        this.owner = owner;
        this.latch = latch;
        this.allMatched = allMatched;
    }

    @Override
    public void onSuccess() {
        latch.countDown();
    }

    @Override
    public void onFailure() {
        // The flag is cleared before the count-down, so a waiter released by the latch already
        // sees the failure. Success never sets it back.
        allMatched.set(false);
        latch.countDown();
    }
}
