/*
 * Record built from a ListRequestBuilder that keeps a copy of the items but writes only their
 * count, under "itemCount".
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record holding a list of view items.
 */
class ListRequest extends BaseRecord {
    private final List<Item> items;

    protected ListRequest(ListRequestBuilder<?> builder) {
        super(builder);
        // A null item list becomes empty, so the count written is then 0.
        items = builder.getItems() == null ? new ArrayList<Item>() : new ArrayList<Item>(builder.getItems());
    }

    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        json.put("itemCount", items.size());
    }
}
