/*
 * A tree item that carries one ExperimentEntry. collectInto adds the entry to the caller's
 * collection during evaluation. The JSON form has kind "provider", with the entry nested under
 * "entry".
 */
package com.apptimize;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item that provides a result entry (collected while the tree is evaluated).
 */
public class ProviderItem extends VariantRef {
    static final String KIND = "provider";

    private final ExperimentEntry entry;

    public ProviderItem(ExperimentEntry entry) {
        this.entry = entry;
    }

    ProviderItem(JSONObject json) throws JSONException {
        // getJSONObject throws when "entry" is missing, so a provider item cannot be parsed
        // without one.
        this(ExperimentEntry.fromJson(json.getJSONObject("entry")));
    }

    public ExperimentEntry getEntry() {
        return entry;
    }

    @Override
    public void collectInto(Collection<ExperimentEntry> entries) {
        entries.add(entry);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("kind", KIND);
        json.put("entry", entry.toJson());
        return json;
    }
}
