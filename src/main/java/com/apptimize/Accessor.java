package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface Accessor extends EventStore {
    void logEvent(String key, String value);
    void flushEvent(String key);

    void sendTests(List<BaseRecord> records);
    void sendRecords(List<JSONObject> records);
}
