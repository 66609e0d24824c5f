package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A keyed value that is meant to replace a value set under the same key elsewhere (StateTracker logs a
 * duplicate key of it with messages of its own).
 */
public class ReplaceItem extends VariantState {
    /**
     * The kind name every replace item reports through getKind.
     */
    static final String KIND = "replace";

    ReplaceItem(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    protected String getKind() {
        return KIND;
    }
}
