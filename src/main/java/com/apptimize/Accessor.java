package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface Accessor extends EventStore {
    void logEvent(String eventName, String eventProperties);
    void flushEvent(String name);

    void sendTests(List<BaseRecord> tests);
    void sendRecords(List<JSONObject> records);
}
