/*
 * An immutable pair of long ids with value equality, written to JSON as "key" and "id".
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A pair of ids (e.g. an experiment id and a variant id); -1 marks an unknown id.
 */
public class IdEntry {
    private final long key;
    private final long value;

    public IdEntry(long key, long value) {
        this.key = key;
        this.value = value;
    }

    public long getKey() {
        return key;
    }

    public long getValue() {
        return value;
    }

    public long getId() {
        return value;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("key", key);
        // The value is written under "id", the same value getId returns.
        json.put("id", value);
        return json;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IdEntry && ((IdEntry) o).key == key && ((IdEntry) o).value == value;
    }

    @Override
    public int hashCode() {
        // For key 3 and value 5 the hash is 3 * 31 + 5 = 98; for larger sums the int cast keeps
        // only the low 32 bits.
        return (int) (key * 31 + value);
    }
}
