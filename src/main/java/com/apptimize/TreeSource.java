package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * A node of a tracked view tree: the root of a tree (ViewNode) or the tracker of one view in it
 * (ViewTracker). It gives its children their path prefix and the part of the visual config that applies
 * under it, and describes itself as JSON for the visual editor.
 */
public interface TreeSource {
    /** The JSON description of this node and the nodes below it. */
    JSONObject toJson();

    /** Adds every node below this one to the set. */
    void collectNodes(Set<TreeSource> nodes);

    /** The part of the visual config that applies at this node. */
    PathIndex getSnapshot();

    /** The path items from the root down to this node; the caller may change the returned list. */
    List<Item> getPath();

    /**
     * Applies the expected property values again to this node (unless it is in {@code ignore}) and the
     * nodes below it. A released node does so only when {@code force} is set.
     */
    void collectChanged(boolean force, Set<TreeSource> ignore);
}
