/*
 * Storage contract that extends EventStore with single key-value writes and deletes, plus bulk
 * record insertion and removal.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface Accessor extends EventStore {
    void putValue(String key, String value);
    void deleteValue(String key);

    void insertRecords(List<BaseRecord> records);
    void deleteRecords(List<JSONObject> records);
}
