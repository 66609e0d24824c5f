package com.apptimize;

import java.util.List;

import org.json.JSONArray;

/**
 * Debug switches of the JSON readers, and the reader of list values.
 */
public final class DebugConfig {
    /** Flag read by guard lines (always false). */
    public static boolean enabled;

    private DebugConfig() {
    }

    /**
     * The elements of a JSON array as plain Java values (the content of a {@link ListValue}).
     */
    public static List<Object> fromJsonArray(JSONArray array) {
        // Same conversion as JsonUtils.toList, so list values match other JSON reads made through
        // it.
        return JsonUtils.toList(array);
    }
}
