package com.apptimize;

import org.json.JSONArray;

/**
 * A half-open range {@code [start, end)} of bucket indexes (or versions), stored as a two-element JSON array.
 */
public class StoredRecord {
    private final int start;
    private final int end;

    public StoredRecord(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public static StoredRecord fromJson(JSONArray json) {
        // optInt gives 0 for a missing or non-numeric element, so a short array reads as [0, 0) or
        // [start, 0).
        return new StoredRecord(json.optInt(0), json.optInt(1));
    }

    public JSONArray toJson() {
        return new JSONArray().put(start).put(end);
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
