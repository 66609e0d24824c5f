/*
 * Parses one action event of the live session from JSON: an optional experiment tree and an items
 * array whose entries become impressions, HTTP events or tracked events by their one-letter kind.
 * The parsed items are kept read-only for getItems, while the raw array is kept so toJson can
 * write it back unchanged. As a tree node the event hands children and records over to the tree,
 * giving empty lists when there is none, and getKeys collects the distinct keys set by the tree's
 * experiment items.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An action event of the live session (record type {@link #TYPE}): the experiment tree it carries (may be
 * null) and its items (impressions, events, HTTP events), in the same short-key form as the session
 * reporter sends them back. In the tree walk it is a group whose children are the tree's top-level nodes.
 */
public class ActionEvent extends JsonRecord implements Message2, TreeNode {
    static final String KIND = "group";
    static final int TYPE = 4;

    private final ExperimentTree tree;
    private final List<Item2> items;
    private final JSONArray itemsJson;

    ActionEvent(JSONObject json, ParseContext context) throws JSONException, ConfigException2 {
        JSONObject treeJson = json.optJSONObject("tree");
        this.tree = treeJson == null ? null : ExperimentTree.fromJson(treeJson, context);
        // Kept as received so toJson can return the items without re-serializing each Item2;
        // putOpt there leaves the key out when the array was absent.
        this.itemsJson = json.optJSONArray("items");
        List<Item2> parsed = new ArrayList<Item2>();
        if (itemsJson != null) {
            for (int i = 0; i < itemsJson.length(); i++) {
                parsed.add(itemFromJson(itemsJson.getJSONObject(i)));
            }
        }
        this.items = Collections.unmodifiableList(parsed);
    }

    /**
     * Picks the item type by field "l": "i" gives an Impression, while "e" gives an HttpEvent when
     * field "e" is "http" and a TrackEventItem otherwise. Any other kind throws ConfigException2
     * with that kind, and a missing "d" or "l" throws JSONException.
     */
    private static Item2 itemFromJson(JSONObject json) throws JSONException, ConfigException2 {
        Long id = json.has("i") ? json.getLong("i") : null;
        Date timestamp = new Date(json.getLong("d"));
        String kind = json.getString("l");
        if ("i".equals(kind)) {
            return new Impression(id, timestamp, json.optString("cid", null),
                    json.has("c") ? json.getLong("c") : null, json.has("v") ? json.getLong("v") : null, json.optJSONObject("o"));
        }
        // Must come before the general "e" branch, since {"l":"e","e":"http"} would otherwise
        // become a tracked event named "http".
        if ("e".equals(kind) && "http".equals(json.optString("e"))) {
            return new HttpEvent(id, timestamp, json.getString("a"), json.getInt("b"), json.getLong("c"));
        }
        if ("e".equals(kind)) {
            // A missing attributes object gives an empty map rather than null.
            Map<String, Object> attrs = json.optJSONObject("c") == null ? new HashMap<String, Object>() : JsonUtils.toMap(json.getJSONObject("c"));
            return new TrackEventItem(id, timestamp, json.getString("e"), new KeyType(json.getString("u")), attrs);
        }
        throw new ConfigException2(kind);
    }

    public static ActionEvent fromJson(JSONObject json, ParseContext context) throws JSONException, ConfigException2 {
        return new ActionEvent(json, context);
    }

    /** May be null. */
    public ExperimentTree getTree() {
        return tree;
    }

    public List<Item2> getItems() {
        return items;
    }

    @Override
    public List<Message2> getChildren() {
        return tree == null ? Collections.<Message2>emptyList() : tree.getChildren();
    }

    @Override
    public boolean accept(EventFilter filter) {
        return filter.acceptActionEvent(this);
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("kind", KIND);
            json.put("type", TYPE);
            if (tree != null) {
                json.put("tree", tree.toJson());
            }
            json.putOpt("items", itemsJson);
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int getType() {
        return TYPE;
    }

    /** The keys of the values the tree's variants set. */
    @Override
    public List<String> getKeys() {
        List<String> keys = new ArrayList<String>();
        if (tree == null) {
            return keys;
        }
        for (ExperimentData data : tree.getExperiments()) {
            for (CrashEvent item : data.getItems()) {
                // Checks the list before adding, so each key appears once in first-seen order: two
                // variants that both set "price" give ["price"].
                if (item instanceof KeyedItem && !keys.contains(((KeyedItem) item).getKey())) {
                    keys.add(((KeyedItem) item).getKey());
                }
            }
        }
        return keys;
    }

    @Override
    public List<ExperimentItem> getRecords() {
        return tree == null ? Collections.<ExperimentItem>emptyList() : tree.getRecords();
    }
}
