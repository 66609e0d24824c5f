/*
 * Record carrying a single string, taken from the source's name at construction and written as its
 * only JSON field.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class KeyedValuePayload extends BaseRecord {

    private final String value;

    public static ValueSource<?> create() {
        return new ValueSourceImpl(ClientContext.KEYED_VALUE);
    }

    protected KeyedValuePayload(ValueSource<?> source) {
        super(source);
        value = source.getName();
    }

    @Override
    protected void writeFields(final JSONObject json) throws JSONException {
        json.put("", value);
    }
}
