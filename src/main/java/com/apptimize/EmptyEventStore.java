/*
 * Implements EventStore with no storage: flush and reset do nothing, and every query reports no
 * data (null setting, null snapshot, zero count, empty list).
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EmptyEventStore implements EventStore {
    final DataStoreHelper helper;

    public EmptyEventStore(DataStoreHelper helper) {
        this.helper = helper;
    }

    @Override
    public void flush() {}

    @Override
    public void reset() {}

    @Override
    public String getSetting(String name) {
        return null;
    }

    @Override
    public List<JSONObject> getPendingEvents() {
        // A new list is built on each call, so a caller that adds to it does not affect later
        // results.
        return new ArrayList<JSONObject>();
    }

    @Override
    public int getPendingCount() {
        return 0;
    }

    @Override
    public JSONObject getSnapshot() {
        return null;
    }
}
