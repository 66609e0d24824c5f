package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A read/write view of the SQLite store, open as one transaction (see {@link ExistingSession}).
 */
class CacheAccessor extends ExistingSession implements Accessor {

    CacheAccessor(DataStoreHelper helper) {
        super(helper);
    }

    @Override
    public void logEvent(String eventName, String eventProperties) {
        helper.insertPair(db, eventName, eventProperties);
    }

    @Override
    public void flushEvent(String name) {
        helper.deleteByKey(db, name);
    }

    @Override
    public void sendTests(List<BaseRecord> tests) {
        helper.insertEntries(db, tests == null ? null : new ArrayList<Guard>(tests));
    }

    @Override
    public void sendRecords(List<JSONObject> records) {
        helper.deleteEntries(db, records);
    }
}
