/*
 * Models a variant as a config entity that adds its experiment id and an optional label, read from
 * and written to the same JSON object whose kind is "variant"; visitors reach it through the
 * exposure hook.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One variant of an experiment: {@link #getId()} is the variant id, {@link #getExperimentId()} the id
 * of its experiment, {@link #getLabel()} the label of the branch (winner/rollout) that replaces it.
 */
public class ExperimentData extends ConfigEntity {
    static final String KIND = "variant";

    private final long experimentId;
    private final String label;

    public ExperimentData(long id, long experimentId, String name, String key, String label, List<CrashEvent> items, List<Condition> anyConditions, List<Condition> allConditions) {
        super(id, name, key, items, anyConditions, allConditions);
        this.experimentId = experimentId;
        this.label = label;
    }

    ExperimentData(JSONObject json, ParseContext context) throws JSONException, ConfigException2 {
        super(json, context);
        // getLong throws JSONException when experimentId is absent, so a variant without one fails
        // the whole parse.
        this.experimentId = json.getLong("experimentId");
        // An absent label stays null, and putOpt in toJson then leaves the key out, so a round
        // trip keeps it absent.
        this.label = json.optString("label", null);
    }

    public long getExperimentId() {
        return experimentId;
    }

    public long getVariantId() {
        return getId();
    }

    public String getLabel() {
        return label;
    }

    @Override
    public boolean accept(EventFilter filter) {
        return filter.acceptExposureEvent(this);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = writeJson(KIND);
        json.put("experimentId", experimentId);
        json.putOpt("label", label);
        return json;
    }

    @Override
    public String toString() {
        // A variant named Blue with id 12 prints as "Blue/12", the form ExperimentBuilder's
        // enrollment log lines show.
        return getName() + "/" + getId();
    }
}
