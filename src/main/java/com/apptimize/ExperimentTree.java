/*
 * Parses, holds and writes back the experiment configuration. fromJson reads each section and
 * turns every node object into a typed Message2 by its "kind" string. It hands them to the
 * constructor, which copies the lists into unmodifiable ones and at once walks the top-level
 * children with an IndexWalker wrapped around an EventCollector to fill the package-visible
 * indexes. findExperiment, getExperiments and getBranches only read those indexes, so they show
 * the tree as it was when constructed. toJson writes the sections back and reuses the records
 * array captured at parse time.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parsed experiment configuration: its version ({@link #getType()}), its top-level conditions,
 * its result filters, the device properties its targeting reads, the visual-change items it carries and
 * its top-level nodes. The indexes ({@link #entries}, {@link #experimentsById}, {@link #experiments},
 * {@link #nodes}) are filled by an {@link EventCollector} walk when the tree is made.
 */
public class ExperimentTree implements TreeNode {
    private final int version;
    private final List<Condition> conditions;
    private final List<ExperimentFilter> filters;
    private final List<String> deviceProperties;
    private final List<ExperimentItem> records;
    private final List<Message2> children;

    /**
     * Package-visible so the EventCollector walk in the constructor can fill them; nothing in this
     * class adds to them afterwards.
     */
    final Collection<ExperimentEntry> entries = new ArrayList<ExperimentEntry>();
    final Map<Long, ExperimentData> experimentsById = new HashMap<Long, ExperimentData>();
    final List<ExperimentData> experiments = new ArrayList<ExperimentData>();
    final List<Message2> nodes = new ArrayList<Message2>();

    /**
     * The raw records array from fromJson, which toJson writes back as is. It stays null for a
     * tree made only through the constructor, so that tree writes no records key.
     */
    private JSONArray recordsJson;

    public ExperimentTree(int version, List<Condition> conditions, List<ExperimentFilter> filters, List<String> deviceProperties, List<ExperimentItem> records, List<Message2> children) {
        this.version = version;
        // Conditions and device properties keep null apart from an empty list (null device
        // properties means all known ones). Filters, records and children fall back to empty lists
        // instead.
        this.conditions = conditions == null ? null : Collections.unmodifiableList(new ArrayList<Condition>(conditions));
        this.filters = filters == null ? Collections.<ExperimentFilter>emptyList() : Collections.unmodifiableList(new ArrayList<ExperimentFilter>(filters));
        this.deviceProperties = deviceProperties == null ? null : Collections.unmodifiableList(new ArrayList<String>(deviceProperties));
        this.records = records == null ? Collections.<ExperimentItem>emptyList() : Collections.unmodifiableList(new ArrayList<ExperimentItem>(records));
        this.children = children == null ? Collections.<Message2>emptyList() : Collections.unmodifiableList(new ArrayList<Message2>(children));
        // The walk must come last, after children is assigned, because accept iterates children.
        // Filters are not visited by it, since accept only walks the top-level children.
        accept(new IndexWalker(new EventCollector(this, ParameterBuilder.create())));
    }

    public static ExperimentTree fromJson(JSONObject json, ParseContext context) throws JSONException, ConfigException2 {
        // Any entry in filters that is not of kind "filter" makes the typed nodesFromJson throw
        // ConfigException2, which fails the whole parse.
        List<ExperimentFilter> filters = nodesFromJson(json.optJSONArray("filters"), context, ExperimentFilter.class);
        List<String> properties = null;
        JSONArray propertiesJson = json.optJSONArray("deviceProperties");
        if (propertiesJson != null) {
            properties = new ArrayList<String>();
            for (int i = 0; i < propertiesJson.length(); i++) {
                properties.add(propertiesJson.getString(i));
            }
        }
        JSONArray recordsJson = json.optJSONArray("records");
        // version is required, since getInt throws when it is absent. The other sections are
        // optional, and an absent array becomes null or an empty list as the constructor decides.
        ExperimentTree tree = new ExperimentTree(json.getInt("version"),
                conditionsFromJson(json.optJSONArray("conditions"), context),
                filters,
                properties,
                recordsJson == null ? null : ExperimentItem.parseList(recordsJson),
                nodesFromJson(json.optJSONArray("children"), context));
        // Assigned after construction because the constructor takes parsed items, not raw JSON.
        tree.recordsJson = recordsJson;
        return tree;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("version", version);
        if (conditions != null) {
            json.put("conditions", Condition.listToJson(conditions));
        }
        json.put("filters", nodesToJson(filters));
        if (deviceProperties != null) {
            json.put("deviceProperties", new JSONArray(deviceProperties));
        }
        // putOpt skips a null value, so the key is left out rather than written as JSON null.
        json.putOpt("records", recordsJson);
        json.put("children", nodesToJson(children));
        return json;
    }

    /** The configuration version. */
    @Override
    public int getType() {
        return version;
    }

    @Override
    public List<ExperimentItem> getRecords() {
        return records;
    }

    /** Conditions the whole tree is targeted with; null when there are none. */
    public List<Condition> getConditions() {
        return conditions;
    }

    public List<ExperimentFilter> getFilters() {
        return filters;
    }

    /** Names of the device properties the targeting reads; null means all known ones. */
    public List<String> getDeviceProperties() {
        return deviceProperties;
    }

    public List<Message2> getChildren() {
        return children;
    }

    /** Walks the top-level nodes with the given visitor (a {@link BaseFilter} walks their subtrees). */
    public void accept(EventFilter filter) {
        for (Message2 node : children) {
            node.accept(filter);
        }
    }

    public ExperimentData findExperiment(long id) {
        // Returns null for an id the index walk did not record; the long argument is autoboxed to
        // the Long key.
        return experimentsById.get(id);
    }

    public List<TreeBranch> getBranches() {
        // Picks the TreeBranch instances out of the indexed nodes and keeps their walk order; each
        // call builds a fresh list.
        List<TreeBranch> branches = new ArrayList<TreeBranch>();
        for (Message2 node : nodes) {
            if (node instanceof TreeBranch) {
                branches.add((TreeBranch) node);
            }
        }
        return branches;
    }

    public List<ExperimentData> getExperiments() {
        return experiments;
    }

    // ---- JSON of nodes ----

    static Message2 nodeFromJson(JSONObject json, ParseContext context) throws JSONException, ConfigException2 {
        // Kinds are matched in this fixed order against each class's KIND constant. VariantState,
        // ReplaceItem and ProviderItem are built without the parse context.
        String kind = json.getString("kind");
        if (ActionEvent.KIND.equals(kind)) {
            return new ActionEvent(json, context);
        }
        if (TreeBranch.KIND.equals(kind)) {
            return new TreeBranch(json, context);
        }
        if (ClickEvent.KIND.equals(kind)) {
            return new ClickEvent(json, context);
        }
        if (NetworkEvent.KIND.equals(kind)) {
            return new NetworkEvent(json, context);
        }
        if (ExperimentData.KIND.equals(kind)) {
            return new ExperimentData(json, context);
        }
        if (VariantState.KIND.equals(kind)) {
            return new VariantState(json);
        }
        if (ReplaceItem.KIND.equals(kind)) {
            return new ReplaceItem(json);
        }
        if (ProviderItem.KIND.equals(kind)) {
            return new ProviderItem(json);
        }
        if (ExperimentFilter.KIND.equals(kind)) {
            return new ExperimentFilter(json, context);
        }
        if (PerformanceEvent.KIND.equals(kind)) {
            return new PerformanceEvent(json, context);
        }
        // An unknown kind stops parsing, with the kind string as the message. A missing kind key
        // has already thrown JSONException at getString.
        throw new ConfigException2(kind);
    }

    static List<Message2> nodesFromJson(JSONArray array, ParseContext context) throws JSONException, ConfigException2 {
        List<Message2> result = new ArrayList<Message2>();
        // A null (absent) array gives an empty list, not null.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                result.add(nodeFromJson(array.getJSONObject(i), context));
            }
        }
        return result;
    }

    /** The nodes of the array, each of which must be of the given kind. */
    static <T extends Message2> List<T> nodesFromJson(JSONArray array, ParseContext context, Class<T> kind) throws JSONException, ConfigException2 {
        List<T> result = new ArrayList<T>();
        for (Message2 node : nodesFromJson(array, context)) {
            if (!kind.isInstance(node)) {
                // Reports the node's string form; the nodes parsed before it are dropped as the
                // exception propagates.
                throw new ConfigException2(String.valueOf(node));
            }
            result.add(kind.cast(node));
        }
        return result;
    }

    static JSONArray nodesToJson(List<? extends Message2> nodes) throws JSONException {
        JSONArray array = new JSONArray();
        for (Message2 node : nodes) {
            array.put(node.toJson());
        }
        return array;
    }

    /** Null when the array is absent. */
    static List<Condition> conditionsFromJson(JSONArray array, ParseContext context) throws JSONException {
        // Unlike nodesFromJson, an absent array stays null here so toJson can leave out the
        // conditions key.
        if (array == null) {
            return null;
        }
        List<Condition> result = new ArrayList<Condition>();
        for (int i = 0; i < array.length(); i++) {
            result.add(Condition.fromJson(array.getJSONObject(i), context));
        }
        return result;
    }

    /** Walks every node of the tree, to build the indexes. */
    private static final class IndexWalker extends BaseFilter {
        /**
         * Only passes the wrapped visitor to BaseFilter, which does the subtree walk.
         */
        IndexWalker(EventFilter filter) {
            super(filter);
        }
    }
}
