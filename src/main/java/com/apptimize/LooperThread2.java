/*
 * Background thread that sets up an Android Looper and shares it with other threads once it is
 * ready. getLooper blocks on a latch until run has stored the looper.
 */
package com.apptimize;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;

class LooperThread2 extends Thread {
    final EventQueue eventQueue;

    private Looper looper;
    /**
     * Counted down exactly once, after the looper is stored.
     */
    private CountDownLatch readyLatch = new CountDownLatch(1);

    LooperThread2(EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    public Looper getLooper() {
        try {
            // Blocks forever if the thread is never started; returns null if the waiting thread is
            // interrupted.
            this.readyLatch.await();
        } catch (InterruptedException e) {
            return null;
        }

        return this.looper;
    }

    @Override
    public void run() {
        Looper.prepare();
        this.looper = Looper.myLooper();
        // Released only after the assignment, so a thread that returns from await sees the stored
        // looper.
        this.readyLatch.countDown();
        // Blocks, running the queue until the looper quits.
        Looper.loop();
    }
}
