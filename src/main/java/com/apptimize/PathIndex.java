package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Index of a visual config by view path: a tree whose edges are path items (selectors). Each node holds
 * the config elements (property values) and the actions that apply to the view at its path. The version is
 * that of the config (the first value of the experiments it was built from), the same at every node.
 * Immutable once built.
 */
public class PathIndex {
    /**
     * Shared and versionless; add rejects it, so it stays empty for every caller.
     */
    private static final PathIndex EMPTY = new PathIndex(null);

    private final Integer version;
    private final Map<Item, PathIndex> children = new LinkedHashMap<Item, PathIndex>();
    private final List<Element> items = new ArrayList<Element>();
    private final List<ActionDescriptor> actions = new ArrayList<ActionDescriptor>();

    private PathIndex(Integer version) {
        this.version = version;
    }

    public static PathIndex empty() {
        return EMPTY;
    }

    /** A new, empty index for a config of this version; fill it with {@link #add}. */
    public static PathIndex create(Integer version) {
        return new PathIndex(version);
    }

    /** Adds elements and actions at the given path (building the nodes on the way). Returns this. */
    public PathIndex add(List<Item> path, Collection<? extends Element> elements, Collection<? extends ActionDescriptor> actions) {
        // Guards the shared empty instance from being filled.
        if (this == EMPTY) {
            throw new IllegalStateException();
        }
        PathIndex node = this;
        // An empty path adds the elements and actions to this node itself.
        for (Item item : path) {
            PathIndex next = node.children.get(item);
            if (next == null) {
                // New nodes take this node's version, which keeps the version the same at every
                // node.
                next = new PathIndex(version);
                // A LinkedHashMap keeps the children in the order their paths were first added.
                node.children.put(item, next);
            }
            node = next;
        }
        if (elements != null) {
            node.items.addAll(elements);
        }
        if (actions != null) {
            node.actions.addAll(actions);
        }
        return this;
    }

    public boolean isEmpty() {
        return items.isEmpty() && actions.isEmpty() && children.isEmpty();
    }

    public Collection<Element> getItems() {
        return Collections.unmodifiableList(items);
    }

    public List<ActionDescriptor> getActions() {
        return Collections.unmodifiableList(actions);
    }

    public Integer getVersion() {
        return version;
    }

    /** The node under the given path item (an empty node of the same version when there is none). */
    public PathIndex child(Item item) {
        PathIndex next = children.get(item);
        if (next != null) {
            return next;
        }
        // The missing child is not stored: each call returns a fresh node, or the shared empty one
        // when the version is null.
        return version == null ? EMPTY : new PathIndex(version);
    }

    /**
     * The node for the child view with the given selector; its elements are handed to the context, which
     * keeps the values the view's properties are expected to have.
     */
    public PathIndex select(Item selector, SnapshotContext context) {
        PathIndex next = child(selector);
        // The context is not called when the child holds no elements.
        if (context != null && !next.items.isEmpty()) {
            context.apply(next.getItems());
        }
        return next;
    }
}
