package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A built event record: its kind, sequence number, timestamps, session id and metadata, plus the fields
 * that each subclass writes in {@link #writeFields(JSONObject)}. Records are stored and uploaded as JSON.
 */
public abstract class BaseRecord extends Guard {
    // Opaque guard flags, always 0
    public static int flag;

    static final String KEY_TYPE = "type";
    static final String KEY_RAW_TIME = "rawTime";

    private final ClientContext type;
    private final long timestamp;
    private final long rawTime;
    private final String sessionId;
    private final Map<String, Object> metadata;

    protected BaseRecord(RequestBuilder<?, ?> builder) {
        this.type = builder.getType();
        // id is inherited from Guard and written under KEY_SEQUENCE.
        this.id = builder.getSequenceNumber();
        this.timestamp = builder.getTimestamp();
        this.rawTime = builder.getRawTime();
        this.sessionId = builder.getSessionId();
        Map<String, Object> md = builder.getMetadata();
        // Copied once and wrapped read-only, so later changes to the builder's map do not reach
        // the record. A null map becomes empty.
        this.metadata = md == null ? Collections.<String, Object>emptyMap()
                : Collections.unmodifiableMap(new HashMap<String, Object>(md));
    }

    /** Writes the fields of the subclass. */
    protected abstract void writeFields(JSONObject json) throws JSONException;

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Subclass fields go first, so the common keys written after them replace any clash.
        writeFields(json);
        json.put(KEY_TYPE, type.getWireName());
        json.put(KEY_SEQUENCE, id);
        json.put(KEY_TIMESTAMP, timestamp);
        json.put(KEY_RAW_TIME, rawTime);
        // When absent, the session id is left out rather than written as null.
        if (sessionId != null) {
            json.put(KEY_SESSION_ID, sessionId);
        }
        json.put(KEY_METADATA, new JSONObject(metadata));
        return json;
    }

    @Override
    public String toString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            // Falls back to the superclass form if building the JSON fails.
            return super.toString();
        }
    }
}
