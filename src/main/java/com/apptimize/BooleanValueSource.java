package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads an attribute as a boolean (a string is parsed); anything else gives null.
 */
class BooleanValueSource extends BaseFilter2 {
    BooleanValueSource(String key) {
        super(key);
    }

    @Override
    public Object getValue(EvalContext context) {
        Object value = context.getAttribute(key);
        if (value instanceof Boolean) {
            return value;
        }
        if (value instanceof String) {
            // Boolean.valueOf is true only for "true" in any case; any other string gives false,
            // not null.
            return Boolean.valueOf((String) value);
        }
        // Numbers and other types give null, so the condition treats the value as missing.
        return null;
    }

    @Override
    public void writeJson(JSONObject json) throws JSONException {
        json.put(Condition.sourceKey(BooleanValueSource.class), key);
    }
}
