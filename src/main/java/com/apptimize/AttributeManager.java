package com.apptimize;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the user attributes of the app by scope; {@link JsonMergeHandler} merges a JSON object of attributes
 * into the default scope without overwriting existing keys.
 */
public class AttributeManager {
    public static int state;
    public static final String TAG = AttributeManager.class.getSimpleName();

    final Attributes attributes = new Attributes();

    /**
     * The attribute values, one JSON object per scope.
     */
    static class Attributes {
        /**
         * One JSON object per scope, created on the first put to that scope.
         */
        private final Map<AttributeScope, JSONObject> scopes = new EnumMap<AttributeScope, JSONObject>(AttributeScope.class);

        /**
         * An unset scope gives an empty map, never null.
         */
        synchronized Map<String, Object> getAll(AttributeScope scope) throws JSONException {
            JSONObject values = scopes.get(scope);
            return values == null ? new java.util.HashMap<String, Object>() : JsonUtils.toMap(values);
        }

        synchronized void put(AttributeScope scope, String key, Object value) throws JSONException {
            JSONObject values = scopes.get(scope);
            if (values == null) {
                values = new JSONObject();
                scopes.put(scope, values);
            }
            // Replaces any value under the key. With org.json, putting null removes the key.
            values.put(key, value);
        }
    }
}
