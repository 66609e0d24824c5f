package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the configuration value a condition refers to by key ({@link EvalContext#getConfig()}).
 */
class ContextValueSource extends BaseFilter2 {
    ContextValueSource(String key, ParseContext environment) {
        super(key);
    }

    @Override
    public Object getValue(EvalContext context) {
        // A key the configuration lacks gives null.
        return context.getConfig().getValues().get(key);
    }

    @Override
    public void writeJson(JSONObject json) throws JSONException {
        // The key is written under the name for this source class, so parsing can recognize it.
        json.put(Condition.sourceKey(ContextValueSource.class), key);
    }
}
