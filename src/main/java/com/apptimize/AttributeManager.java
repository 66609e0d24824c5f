package com.apptimize;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the user attributes of the app by scope. {@link #createMergeHandler()} gives the hook that merges
 * a JSON object of attributes into the default scope without overwriting existing keys.
 */
public class AttributeManager {
    public static int state;
    public static final String TAG = AttributeManager.class.getSimpleName();

    final Attributes attributes = new Attributes();

    public MethodListener createMergeHandler() {
        return new JsonMergeHandler(this);
    }

    public Map<String, Object> getAttributes(AttributeScope scope) {
        return attributes.getAll(scope);
    }

    /**
     * The attribute values, one JSON object per scope.
     */
    static class Attributes {
        private final Map<AttributeScope, JSONObject> scopes = new EnumMap<AttributeScope, JSONObject>(AttributeScope.class);

        synchronized Map<String, Object> getAll(AttributeScope scope) {
            JSONObject values = scopes.get(scope);
            try {
                return values == null ? new java.util.HashMap<String, Object>() : JsonUtils.toMap(values);
            } catch (JSONException e) {
                return new java.util.HashMap<String, Object>();
            }
        }

        synchronized void put(AttributeScope scope, String key, Object value) throws JSONException {
            JSONObject values = scopes.get(scope);
            if (values == null) {
                values = new JSONObject();
                scopes.put(scope, values);
            }
            values.put(key, value);
        }
    }
}
