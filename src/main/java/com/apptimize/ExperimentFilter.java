/*
 * A filter node of the experiment tree. The Event base parses and writes the any/all conditions
 * and the children, and this class adds one ExperimentEntry, which is read from and written under
 * the "entry" key with kind "filter".
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A conditional result entry: its entry is collected when its conditions hold.
 */
public class ExperimentFilter extends Event {
    static final String KIND = "filter";

    private final ExperimentEntry entry;

    public ExperimentFilter(ExperimentEntry entry, List<Condition> anyConditions, List<Condition> allConditions, List<Message2> children) {
        super(anyConditions, allConditions, children);
        this.entry = entry;
    }

    ExperimentFilter(JSONObject json, ParseContext context) throws JSONException, ConfigException2 {
        super(json, context);
        // A missing entry key makes getJSONObject throw, so every filter parsed from JSON has an
        // entry.
        this.entry = ExperimentEntry.fromJson(json.getJSONObject("entry"));
    }

    public ExperimentEntry getEntry() {
        return entry;
    }

    @Override
    public boolean accept(EventFilter filter) {
        return filter.acceptLifecycleEvent(this);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = writeJson(KIND);
        json.put("entry", entry.toJson());
        return json;
    }
}
