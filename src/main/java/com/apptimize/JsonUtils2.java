package com.apptimize;

import java.util.Map;

import org.json.JSONObject;

/**
 * JSON helpers of the drawable converters.
 */
public final class JsonUtils2 {
    private JsonUtils2() {
    }

    /** The entries of the object as plain Java values; an empty map for null. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> toMap(JSONObject json) {
        Object value = JsonUtils.toJava(json == null ? new JSONObject() : json);
        return (Map<String, Object>) value;
    }
}
