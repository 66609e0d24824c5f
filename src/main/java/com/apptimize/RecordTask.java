/*
 * Carries one record and its flush policy to the event thread, where run hands both to
 * EventQueue.processRecord.
 */
package com.apptimize;

/** Stamps and enqueues one record on the event thread. */
class RecordTask implements Runnable {
    private final EventQueue queue;
    private final RequestBuilder<?, ?> record;
    private final FlushPolicy flushPolicy;

    RecordTask(EventQueue queue, RequestBuilder<?, ?> record, FlushPolicy flushPolicy) {
        this.queue = queue;
        this.record = record;
        this.flushPolicy = flushPolicy;
    }

    @Override
    public void run() {
        queue.processRecord(record, flushPolicy);
    }
}
