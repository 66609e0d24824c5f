/*
 * A labelled branch of the tree, built from arguments or from its JSON object and written back by
 * toJson. A missing variants array stays null and is left out of the output, while the node list
 * is never null.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A labelled branch of the tree (an instant update or a winner): its id, the variant items it sets
 * whatever the bucketing, and further nodes. Its children are its variants followed by its other nodes.
 */
public class TreeBranch extends ActionFilter {
    static final String KIND = "branch";

    private final long id;
    private final String label;
    private final List<VariantRef> variants;
    private final List<Message2> nodes;

    public TreeBranch(long id, String label, List<VariantRef> variants, List<Message2> nodes) {
        this.id = id;
        this.label = label;
        // Both lists are copied and wrapped unmodifiable, so changes to the caller's lists
        // afterwards have no effect here.
        this.variants = variants == null ? null : Collections.unmodifiableList(new ArrayList<VariantRef>(variants));
        this.nodes = nodes == null ? Collections.<Message2>emptyList() : Collections.unmodifiableList(new ArrayList<Message2>(nodes));
    }

    TreeBranch(JSONObject json, ParseContext context) throws JSONException, ConfigException2 {
        // The id is required, since getLong throws JSONException when it is absent. The label
        // defaults to null, and the children are parsed by ExperimentTree.nodesFromJson.
        this(json.getLong("id"), json.optString("label", null), variantsFromJson(json, context), ExperimentTree.nodesFromJson(json.optJSONArray("children"), context));
    }

    private static List<VariantRef> variantsFromJson(JSONObject json, ParseContext context) throws JSONException, ConfigException2 {
        if (json.optJSONArray("variants") == null) {
            return null;
        }
        // Parses the same array with VariantRef.class passed as the expected node class.
        return ExperimentTree.nodesFromJson(json.optJSONArray("variants"), context, VariantRef.class);
    }

    public long getId() {
        return id;
    }

    /** May be null. */
    public List<VariantRef> getVariants() {
        return variants;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public List<Message2> getChildren() {
        // Builds a new list on each call. For example, two variants and three nodes give five
        // children with the variants first, and a null variant list adds none.
        List<Message2> children = new ArrayList<Message2>();
        if (variants != null) {
            children.addAll(variants);
        }
        children.addAll(nodes);
        return children;
    }

    @Override
    public boolean accept(EventFilter filter) {
        // Hands this branch to the filter's acceptScreenEvent and returns its answer.
        return filter.acceptScreenEvent(this);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("kind", KIND);
        json.put("id", id);
        // putOpt skips a null label, so the key is then absent from the output.
        json.putOpt("label", label);
        if (variants != null) {
            json.put("variants", ExperimentTree.nodesToJson(variants));
        }
        // The children key is always written, unlike variants.
        json.put("children", ExperimentTree.nodesToJson(nodes));
        return json;
    }
}
