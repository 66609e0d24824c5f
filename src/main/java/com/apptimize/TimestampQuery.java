package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record written after an upload: the first and last sequence numbers of the uploaded batch and the
 * server's date (-1 when unknown).
 */
class TimestampQuery extends BaseRecord {
    static final String KEY_FIRST_SEQUENCE = "firstSequence";
    static final String KEY_LAST_SEQUENCE = "lastSequence";
    static final String KEY_SERVER_DATE = "serverDate";

    private final long firstSequence;
    private final long lastSequence;
    private final long serverDate;

    public static TimestampBuilder<?> create() {
        return new TimestampBuilderImpl(ClientContext.UPLOAD);
    }

    protected TimestampQuery(TimestampBuilder<?> builder) {
        super(builder);
        // The builder's start and end times are taken as the first and last sequence numbers of
        // the batch.
        firstSequence = builder.getStartTime();
        lastSequence = builder.getEndTime();
        serverDate = builder.getServerDate();
    }

    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        json.put(KEY_FIRST_SEQUENCE, firstSequence);
        json.put(KEY_LAST_SEQUENCE, lastSequence);
        // When the server's date is unknown, -1 is written as it is.
        json.put(KEY_SERVER_DATE, serverDate);
    }
}
