package com.apptimize;

/**
 * Options of a synchronous request made with {@link ApiClient#fetchConnection}: whether a response that
 * is not a success should still be handed back to the caller.
 */
public class RequestOptions {
    final boolean keepFailedConnection;

    public RequestOptions() {
        this(false);
    }

    public RequestOptions(boolean keepFailedConnection) {
        this.keepFailedConnection = keepFailedConnection;
    }
}
