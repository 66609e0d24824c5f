package com.apptimize;

import java.util.Set;

/** Delivers the held-back records whose keys were acknowledged, on the event thread. */
class AcknowledgeTask implements Runnable {
    private final EventQueue queue;
    private final Set<KeyType> keys;

    /**
     * Keeps the given set itself, not a copy, so any later change to it is what run sees.
     */
    AcknowledgeTask(EventQueue queue, Set<KeyType> keys) {
        this.queue = queue;
        this.keys = keys;
    }

    @Override
    public void run() {
        queue.flushQueued(keys);
    }
}
