package com.apptimize;

import org.json.JSONObject;

/**
 * Applies a configuration message from the dashboard session to the view-tree store, queued on the
 * store's dispatcher.
 */
class ScheduledTask extends CallCounter {
    final SessionEventForwarder forwarder;
    private final JSONObject config;

    ScheduledTask(SessionEventForwarder forwarder, JSONObject config) {
        this.forwarder = forwarder;
        this.config = config;
    }

    @Override
    public void run() {
        // The store is read from the forwarder when the task runs and gets the config as received.
        forwarder.store.applyConfig(config);
    }
}
