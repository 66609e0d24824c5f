package com.apptimize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the records kept in the SQLite store ({@link DataStoreHelper}); {@link BaseRecord} extends it.
 * Each record has a sequence id (its row id in the store) and serialises itself to JSON; the JSON of a
 * stored record carries its sequence id, timestamp, metadata and session id under the keys below, which
 * the static readers use.
 * The static int fields are flags read by guard lines across the library (always 0).
 */
public abstract class Guard {
    public static int controlFlag;
    public static int state;
    public static int mode;
    public static int branch;

    public static final String KEY_SEQUENCE = "seq";
    public static final String KEY_TIMESTAMP = "ts";
    public static final String KEY_METADATA = "metadata";
    public static final String KEY_SESSION_ID = "sessionId";

    /** The sequence id of the record, also its row id in the store. */
    public long id;

    public abstract JSONObject toJson() throws JSONException;

    /**
     * The sequence id of a stored record.
     */
    public static long idOf(JSONObject json) throws JSONException {
        // Throws JSONException when "seq" is absent.
        return json.getLong(KEY_SEQUENCE);
    }

    public static long readSequence(JSONObject json) throws JSONException {
        // Same value as idOf; both throw when the key is absent.
        return idOf(json);
    }

    public static long readTimestamp(JSONObject json) throws JSONException {
        // getLong throws when "ts" is absent.
        return json.getLong(KEY_TIMESTAMP);
    }

    public static Map<String, Object> readMetadata(JSONObject json) throws JSONException {
        JSONObject metadata = json.optJSONObject(KEY_METADATA);
        // An absent metadata object gives an empty mutable map, not null.
        return metadata == null ? new HashMap<String, Object>() : JsonUtils.toMap(metadata);
    }

    public static String readSessionId(JSONObject json) throws JSONException {
        // Null both when the key is absent and when it holds JSON null.
        return json.isNull(KEY_SESSION_ID) ? null : json.getString(KEY_SESSION_ID);
    }
}
