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
    public void logEvent(String key, String value) {
        helper.insertPair(db, key, value);
    }

    @Override
    public void flushEvent(String key) {
        helper.deleteByKey(db, key);
    }

    @Override
    public void sendTests(List<BaseRecord> records) {
        helper.insertEntries(db, records == null ? null : new ArrayList<Guard>(records));
    }

    @Override
    public void sendRecords(List<JSONObject> records) {
        helper.deleteEntries(db, records);
    }
}
