package com.apptimize;

/** Restores the queue's state from the store on the event thread. */
class LoadStateTask implements Runnable {
    private final EventQueue queue;

    LoadStateTask(EventQueue queue) {
        this.queue = queue;
    }

    /**
     * All restoring is done by EventQueue.loadState; this task only carries that call to the
     * thread that runs it.
     */
    @Override
    public void run() {
        queue.loadState();
    }
}
