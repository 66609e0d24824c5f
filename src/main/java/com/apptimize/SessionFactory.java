package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record written when the session id changes: it holds the id of the session that ended.
 */
class SessionFactory extends BaseRecord {
    static final String KEY_PREVIOUS_SESSION_ID = "previousSessionId";

    private final String previousSessionId;

    public static StringFieldBuilder<?> create() {
        return new StringFieldBuilderImpl(ClientContext.PREVIOUS_SESSION);
    }

    protected SessionFactory(StringFieldBuilder<?> builder) {
        super(builder);
        // Read after super, which takes the same builder; a null value leaves the key out of the
        // JSON.
        previousSessionId = builder.getValue();
    }

    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        // Left out rather than written as null, so a reader finds no key when no session ended.
        if (previousSessionId != null) {
            json.put(KEY_PREVIOUS_SESSION_ID, previousSessionId);
        }
    }
}
