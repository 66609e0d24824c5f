/*
 * Allocation node of the experiment tree, built from parts or from its JSON form and written back
 * under the same keys it reads. The main constructor normalises every collection: null becomes an
 * empty schedule, list or map, and other inputs are copied into unmodifiable containers. As a
 * result the getters never return null and callers cannot change the node. Visitors reach it
 * through acceptNetworkEvent, and traversal sees versioned items before shared ones.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An allocation: the bucket ranges it covers ({@link #getSchedule()}), the nodes that apply inside those
 * ranges ({@link #getVersionedItems()}), the nodes that apply whatever the bucket
 * ({@link #getSharedItems()}) and the SDK parameters it sets.
 */
public class NetworkEvent extends Event {
    static final String KIND = "allocation";

    private final RecordList schedule;
    private final List<Message2> versionedItems;
    private final List<Message2> sharedItems;
    private final Map<String, Object> parameters;

    public NetworkEvent(RecordList schedule, List<Message2> versionedItems, List<Message2> sharedItems, Map<String, Object> parameters, List<Condition> anyConditions, List<Condition> allConditions) {
        super(anyConditions, allConditions, null);
        this.schedule = schedule == null ? RecordList.empty() : schedule;
        this.versionedItems = versionedItems == null ? Collections.<Message2>emptyList() : Collections.unmodifiableList(new ArrayList<Message2>(versionedItems));
        this.sharedItems = sharedItems == null ? Collections.<Message2>emptyList() : Collections.unmodifiableList(new ArrayList<Message2>(sharedItems));
        this.parameters = parameters == null ? Collections.<String, Object>emptyMap() : Collections.unmodifiableMap(new HashMap<String, Object>(parameters));
    }

    NetworkEvent(JSONObject json, ParseContext context) throws JSONException, ConfigException2 {
        // Absent "ranges" and "parameters" become null here, which the main constructor turns into
        // empties. They are checked with opt first because getJSONArray and getJSONObject throw on
        // a missing key.
        this(json.optJSONArray("ranges") == null ? null : RecordList.fromJson(json.getJSONArray("ranges")),
                ExperimentTree.nodesFromJson(json.optJSONArray("items"), context),
                ExperimentTree.nodesFromJson(json.optJSONArray("shared"), context),
                json.optJSONObject("parameters") == null ? null : JsonUtils.toMap(json.getJSONObject("parameters")),
                ExperimentTree.conditionsFromJson(json.optJSONArray("any"), context),
                ExperimentTree.conditionsFromJson(json.optJSONArray("all"), context));
    }

    public RecordList getSchedule() {
        return schedule;
    }

    public List<Message2> getVersionedItems() {
        return versionedItems;
    }

    public List<Message2> getSharedItems() {
        return sharedItems;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    @Override
    public List<Message2> getChildren() {
        // A fresh list on each call, with versioned items first and shared items after; changing
        // it does not affect the node.
        List<Message2> children = new ArrayList<Message2>(versionedItems);
        children.addAll(sharedItems);
        return children;
    }

    @Override
    public boolean accept(EventFilter filter) {
        return filter.acceptNetworkEvent(this);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = writeJson(KIND);
        // The base writer's "children" entry is removed because the children are written under
        // "items" and "shared", the keys the JSON constructor reads.
        json.remove("children");
        json.put("ranges", schedule.toJson());
        json.put("items", ExperimentTree.nodesToJson(versionedItems));
        json.put("shared", ExperimentTree.nodesToJson(sharedItems));
        // Always written, an empty object included, so reading it back gives an empty map.
        json.put("parameters", new JSONObject(parameters));
        return json;
    }
}
