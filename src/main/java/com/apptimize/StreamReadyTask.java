package com.apptimize;

/** The event stream is ready: records are held back until their keys are acknowledged. */
class StreamReadyTask implements Runnable {
    private final EventQueue queue;

    StreamReadyTask(EventQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        // This only switches the queue into queuing; no records are sent from here.
        queue.startQueueing();
    }
}
