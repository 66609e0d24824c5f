/*
 * A Runnable that carries one upload's event objects and its HTTP connection until run() passes
 * both to the queue's persistBatch. This class does not read the connection itself.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

/** Stores the outcome of an upload on the event thread. */
class BatchTask implements Runnable {
    private final EventQueue queue;
    private final List<JSONObject> eventsArray;
    private final HttpURLConnection conn;

    BatchTask(EventQueue queue, List<JSONObject> eventsArray, HttpURLConnection conn) {
        this.queue = queue;
        this.eventsArray = eventsArray;
        this.conn = conn;
    }

    @Override
    public void run() {
        queue.persistBatch(eventsArray, conn);
    }
}
