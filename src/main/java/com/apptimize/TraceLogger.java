package com.apptimize;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Keeps the most recent log lines of the library in memory (a bounded trace), so that they can be
 * read when something has to be reported. A new live session starts a fresh trace.
 */
public class TraceLogger {
    static final int MAX_LINES = 500;

    private static final Deque<String> lines = new ArrayDeque<>();

    public static void trace(String level, String tag, String message, Throwable throwable) {
        StringBuilder line = new StringBuilder();
        line.append(System.currentTimeMillis()).append(' ').append(level).append('/').append(tag).append(": ").append(message);
        if (throwable != null) {
            line.append('\n').append(ApptimizeLog.getStackTraceString(throwable));
        }
        // Each line is built outside the lock and only the deque is guarded, so lines from
        // concurrent callers can land out of timestamp order.
        synchronized (lines) {
            lines.addLast(line.toString());
            // The oldest lines are dropped first, so at most MAX_LINES (500) lines are kept.
            while (lines.size() > MAX_LINES) {
                lines.removeFirst();
            }
        }
    }

    /** A live session has started: the trace starts again from here. */
    public static void onSessionStarted() {
        synchronized (lines) {
            lines.clear();
        }
    }
}
