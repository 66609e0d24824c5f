package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tree node with two targeting lists: the any-conditions (one match forces the node in) and the
 * all-conditions (every one must match for the node to be targeted; null means no targeting).
 */
public abstract class Event implements Message2, ConditionalEvent {
    private final List<Condition> anyConditions;
    private final List<Condition> allConditions;
    private final List<Message2> children;

    protected Event(List<Condition> anyConditions, List<Condition> allConditions, List<Message2> children) {
        // A null any-list becomes empty. A null all-list stays null, so that no targeting stays
        // distinct from an empty list.
        this.anyConditions = anyConditions == null ? Collections.<Condition>emptyList() : Collections.unmodifiableList(new ArrayList<Condition>(anyConditions));
        this.allConditions = allConditions == null ? null : Collections.unmodifiableList(new ArrayList<Condition>(allConditions));
        this.children = children == null ? Collections.<Message2>emptyList() : Collections.unmodifiableList(new ArrayList<Message2>(children));
    }

    protected Event(JSONObject json, ParseContext context) throws JSONException, ConfigException2 {
        // optJSONArray gives null for a key that is missing or not an array.
        this(ExperimentTree.conditionsFromJson(json.optJSONArray("any"), context),
                ExperimentTree.conditionsFromJson(json.optJSONArray("all"), context),
                ExperimentTree.nodesFromJson(json.optJSONArray("children"), context));
    }

    /** Never null. */
    public List<Condition> getAnyConditions() {
        return anyConditions;
    }

    /** Null when the node has no targeting. */
    public List<Condition> getAllConditions() {
        return allConditions;
    }

    @Override
    public List<Condition> getConditions() {
        // The primary conditions are the any-list.
        return anyConditions;
    }

    @Override
    public Iterable<Condition> getSecondaryConditions() {
        // Empty rather than null when there is no targeting, so callers can iterate without a
        // check.
        return allConditions == null ? Collections.<Condition>emptyList() : allConditions;
    }

    @Override
    public List<Message2> getChildren() {
        return children;
    }

    /** Writes the kind, the two condition lists and the children. */
    protected JSONObject writeJson(String kind) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("kind", kind);
        json.put("any", Condition.listToJson(anyConditions));
        // Left out when null, while an empty list is still written, so the two stay apart in the
        // JSON.
        if (allConditions != null) {
            json.put("all", Condition.listToJson(allConditions));
        }
        json.put("children", ExperimentTree.nodesToJson(children));
        return json;
    }
}
