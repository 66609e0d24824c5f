package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record holding one id filter (its builder's timestamp is the record's timestamp).
 */
class FilterQuery extends BaseRecord {
    private final IdEntry filter;

    protected FilterQuery(FilterBuilder<?> builder) {
        super(builder);
        filter = builder.getFilter();
    }

    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        // Without a filter, the "filter" key is left out of the JSON.
        if (filter != null) {
            json.put("filter", filter.toJson());
        }
    }
}
