package com.apptimize;

/** Applies a new session id on the event thread. */
class SessionIdTask implements Runnable {
    private final EventQueue queue;
    private final String sessionId;

    SessionIdTask(EventQueue queue, String sessionId) {
        this.queue = queue;
        this.sessionId = sessionId;
    }

    @Override
    public void run() {
        // The id is fixed when the task is made and applied when it runs.
        queue.applySessionId(sessionId);
    }
}
