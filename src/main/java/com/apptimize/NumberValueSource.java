/*
 * Value source that reads an attribute as a number or null, and writes itself to JSON as its key
 * under this class's source key.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads an attribute as a number (a numeric string is parsed); anything else gives null.
 */
class NumberValueSource extends BaseFilter2 {
    NumberValueSource(String key) {
        super(key);
    }

    @Override
    public Object getValue(EvalContext context) {
        Object value = context.getAttribute(key);
        // A Number is returned with its own type, so an Integer stays an Integer.
        if (value instanceof Number) {
            return value;
        }
        if (value instanceof String) {
            try {
                // A numeric string becomes a Double, e.g. "42" gives 42.0. Unparsable text gives
                // null, and so does a missing attribute.
                return Double.valueOf((String) value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public void writeJson(JSONObject json) throws JSONException {
        json.put(Condition.sourceKey(NumberValueSource.class), key);
    }
}
