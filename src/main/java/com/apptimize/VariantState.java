/*
 * Holds a key and the value a variant sets under it, writes them as JSON tagged with getKind(),
 * and reads them back from the key and optional value fields.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A value that a variant sets under a key. Two states are equal when kind, key and value are equal.
 */
public class VariantState extends VariantRef implements KeyedItem {
    static final String KIND = "value";

    private final String key;
    private final Object value;

    public VariantState(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    VariantState(JSONObject json) throws JSONException {
        // getString throws when key is absent, while opt gives null for a missing value.
        this(json.getString("key"), json.opt("value"));
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Object getValue() {
        return value;
    }

    protected String getKind() {
        return KIND;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("kind", getKind());
        json.put("key", key);
        // putOpt leaves out a null value, which the JSON constructor's opt then reads back as
        // null.
        json.putOpt("value", value);
        return json;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Exact class match: a subclass instance never equals a plain VariantState, whatever its
        // key and value.
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        VariantState state = (VariantState) other;
        // Values compare by their text, so Integer 1 equals String "1" and a null value equals
        // "null".
        return ErrorUtils.equalsNullSafe(key, state.key) && ErrorUtils.equalsNullSafe(String.valueOf(value), String.valueOf(state.value));
    }

    @Override
    public int hashCode() {
        return (key == null ? 0 : key.hashCode()) * 31 + String.valueOf(value).hashCode();
    }

    @Override
    public String toString() {
        return formatKey(key) + "=" + value;
    }
}
