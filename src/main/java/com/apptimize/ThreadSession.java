package com.apptimize;

/**
 * Per-thread session state of a running instance, kept in a {@link SessionThreadLocal}.
 */
class ThreadSession {

    ThreadSession() {
    }
}
