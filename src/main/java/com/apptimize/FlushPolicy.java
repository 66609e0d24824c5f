package com.apptimize;

/** Whether a submitted record asks the uploader to flush now. */
public enum FlushPolicy {
    /**
     * Asks for a flush as soon as the record is submitted.
     */
    IMMEDIATE,
    /**
     * Queued without asking for a flush.
     */
    DEFERRED
}
