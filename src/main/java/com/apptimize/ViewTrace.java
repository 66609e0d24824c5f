package com.apptimize;

/** Trace lines of the live session's view and timer messages (debug log). */
public final class ViewTrace {
    static final String TAG = ViewTrace.class.getSimpleName();

    private ViewTrace() {
    }

    public static void log(String message) {
        // Logged at debug level without a stack trace.
        ApptimizeLog.debugNoTrace(TAG, message);
    }
}
