package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a saved experiment state written in the older, flat format (the experiment and variant fields at
 * the top level, one enrolment time). {@link SavedStateConverter} turns it into a {@link SavedState}.
 */
public final class LegacyStateParser {
    static final String KEY_ENROLLED_AT = "enrolledAt";

    final SavedState.Info info;
    final long enrolledAt;

    private LegacyStateParser(SavedState.Info info, long enrolledAt) {
        this.info = info;
        this.enrolledAt = enrolledAt;
    }

    public static LegacyStateParser parse(JSONObject json) throws JSONException {
        // optLong never throws, so a missing or non-numeric enrolledAt gives 0. Any JSONException
        // comes from Info.fromJson.
        return new LegacyStateParser(SavedState.Info.fromJson(json), json.optLong(KEY_ENROLLED_AT, 0L));
    }
}
