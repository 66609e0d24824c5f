package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The value source of a {@link Condition}: reads the value a condition tests from the evaluation context.
 */
public abstract class BaseFilter2 {
    /** The attribute the source reads; null for sources that keep their own key. */
    protected final String key;

    protected BaseFilter2(String key) {
        // May be null; onValueMissing then logs "null" through String.valueOf.
        this.key = key;
    }

    /** The value to test, or null when the context has none. */
    public abstract Object getValue(EvalContext context);

    /** Called by the condition when {@link #getValue} gave null. */
    public void onValueMissing() {
        ApptimizeLog.debugTagged(Condition.logTag, String.valueOf(key));
    }

    /** Whether string values are compared as version numbers. */
    public boolean compareAsVersion(EvalContext context) {
        // Default: strings are compared as plain text.
        return false;
    }

    /** Writes the source's key into the condition's JSON. */
    public abstract void writeJson(JSONObject json) throws JSONException;
}
