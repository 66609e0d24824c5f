/*
 * Holds a variant's id, name, key and leaf items, reads them from a JSON object, and writes them
 * back under "items" instead of the generic children list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An experiment variant as seen by the app: its id, the test name, its key and the items (variables,
 * code blocks, ...) it sets. Its any-conditions are its force-variation conditions.
 * The only kind in the tree is {@link ExperimentData}.
 */
public abstract class ConfigEntity extends Event {
    private final long id;
    private final String name;
    private final String key;
    private final List<CrashEvent> items;

    protected ConfigEntity(long id, String name, String key, List<CrashEvent> items, List<Condition> anyConditions, List<Condition> allConditions) {
        super(anyConditions, allConditions, null);
        this.id = id;
        this.name = name;
        this.key = key;
        // A null list becomes an empty one, and any other list is copied and wrapped as
        // unmodifiable. getItems therefore never returns null, and later changes to the caller's
        // list do not reach this object.
        this.items = items == null ? Collections.<CrashEvent>emptyList() : Collections.unmodifiableList(new ArrayList<CrashEvent>(items));
    }

    protected ConfigEntity(JSONObject json, ParseContext context) throws JSONException, ConfigException2 {
        // "id" is required (getLong throws without it), while "name" and "key" default to null.
        // Items are parsed as CrashEvent nodes, and "any" and "all" hold the condition lists.
        this(json.getLong("id"), json.optString("name", null), json.optString("key", null),
                ExperimentTree.nodesFromJson(json.optJSONArray("items"), context, CrashEvent.class),
                ExperimentTree.conditionsFromJson(json.optJSONArray("any"), context),
                ExperimentTree.conditionsFromJson(json.optJSONArray("all"), context));
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public List<CrashEvent> getItems() {
        return items;
    }

    @Override
    public List<Message2> getChildren() {
        // Returns a fresh copy on each call, because a List<CrashEvent> cannot be handed out as a
        // List<Message2>. Changes to the copy do not reach the items.
        return new ArrayList<Message2>(items);
    }

    @Override
    protected JSONObject writeJson(String kind) throws JSONException {
        JSONObject json = super.writeJson(kind);
        // Drops any "children" entry from the base JSON so that the items appear only once, under
        // "items".
        json.remove("children");
        json.put("id", id);
        // putOpt skips null values, so a null name or key stays absent, and optString reads it
        // back as null.
        json.putOpt("name", name);
        json.putOpt("key", key);
        json.put("items", ExperimentTree.nodesToJson(items));
        return json;
    }
}
