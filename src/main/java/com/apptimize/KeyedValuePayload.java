package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class KeyedValuePayload extends BaseRecord {

    private final String value;

    public static ValueSource<?> create() {
        return new ValueSourceImpl(ClientContext.KEYED_VALUE);
    }

    protected KeyedValuePayload(ValueSource<?> vs) {
        super(vs);
        value = vs.value;
    }

    @Override
    protected void writeJson(final JSONObject json) throws JSONException {
        json.put("", value);
    }
}
