/*
 * Each write goes straight to the helper, using the db handle from ExistingSession, so all writes
 * share that session's open database.
 */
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
    public void putValue(String key, String value) {
        helper.insertPair(db, key, value);
    }

    @Override
    public void deleteValue(String key) {
        helper.deleteByKey(db, key);
    }

    @Override
    public void insertRecords(List<BaseRecord> records) {
        // The helper takes a list of Guard, so the records are copied into a new list of that
        // type. BaseRecord extends Guard, so the copy holds the same objects. A null list is
        // passed on as null.
        helper.insertEntries(db, records == null ? null : new ArrayList<Guard>(records));
    }

    @Override
    public void deleteRecords(List<JSONObject> records) {
        helper.deleteEntries(db, records);
    }
}
