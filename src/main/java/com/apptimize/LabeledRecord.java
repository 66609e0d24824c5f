/*
 * Writes a builder's label and parameters into the record's JSON.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record holding a label and a map of parameters.
 */
class LabeledRecord extends BaseRecord {
    private final String label;
    private final Map<String, Object> params;

    protected LabeledRecord(NamedParamsBuilder<?> builder) {
        super(builder);
        label = builder.getLabel();
        // Copies the builder's map so later changes to it don't reach the record; a null map
        // becomes empty, so "params" is always written as an object.
        params = builder.getParams() == null ? new HashMap<String, Object>() : new HashMap<String, Object>(builder.getParams());
    }

    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        json.put("label", label);
        json.put("params", new JSONObject(params));
    }
}
