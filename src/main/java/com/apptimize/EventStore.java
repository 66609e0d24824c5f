package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * Read side of the SQLite event store (one open session on the database): the stored records, their
 * count, the latest record (the snapshot the queue restores its state from) and the key/value settings.
 * {@link #flush()} commits, {@link #reset()} ends the session.
 */
public interface EventStore {
    /**
     * Changes are kept only when flush() comes before reset().
     */
    void flush();

    void reset();

    String getSetting(String name);

    List<JSONObject> getPendingEvents();

    int getPendingCount();

    JSONObject getSnapshot();
}
