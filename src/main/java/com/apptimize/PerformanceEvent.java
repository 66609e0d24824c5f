/*
 * Conditional node of the experiment tree. It holds a condition list and child nodes, parsed from
 * JSON through ExperimentTree's list helpers and written back under kind "conditional". It hands
 * itself to a filter's acceptPerformanceEvent.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node guarded by one list of conditions.
 */
public class PerformanceEvent implements Message2 {
    static final String KIND = "conditional";

    private final List<Condition> conditions;
    private final List<Message2> children;

    public PerformanceEvent(List<Condition> conditions, List<Message2> children) {
        // A null list becomes an empty one, and the copy keeps later changes to the caller's list
        // from reaching this node.
        this.conditions = conditions == null ? Collections.<Condition>emptyList() : Collections.unmodifiableList(new ArrayList<Condition>(conditions));
        this.children = children == null ? Collections.<Message2>emptyList() : Collections.unmodifiableList(new ArrayList<Message2>(children));
    }

    PerformanceEvent(JSONObject json, ParseContext context) throws JSONException, ConfigException2 {
        this(ExperimentTree.conditionsFromJson(json.optJSONArray("conditions"), context), ExperimentTree.nodesFromJson(json.optJSONArray("children"), context));
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    @Override
    public List<Message2> getChildren() {
        return children;
    }

    @Override
    public boolean accept(EventFilter filter) {
        // Double dispatch: the filter decides what a conditional node means to it.
        return filter.acceptPerformanceEvent(this);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("kind", KIND);
        json.put("conditions", Condition.listToJson(conditions));
        json.put("children", ExperimentTree.nodesToJson(children));
        return json;
    }
}
