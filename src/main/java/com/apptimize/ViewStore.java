package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Per-key store of the view-tree root nodes and of the trigger items of each root (an activity, a popup,
 * an app object). With weak keys the entries go away with their keys.
 */
public class ViewStore<K> {
    private final Map<K, ViewNode> nodes;
    private final Map<K, List<Item>> items;

    /**
     * Both maps take the same kind of key; with weak keys each entry goes once its key is no
     * longer strongly held.
     */
    public ViewStore(boolean weakKeys) {
        if (weakKeys) {
            this.nodes = new WeakHashMap<K, ViewNode>();
            this.items = new WeakHashMap<K, List<Item>>();
        } else {
            this.nodes = new HashMap<K, ViewNode>();
            this.items = new HashMap<K, List<Item>>();
        }
    }

    public synchronized ViewNode getNode(K key) {
        return nodes.get(key);
    }

    public synchronized void putNode(K key, ViewNode node) {
        nodes.put(key, node);
    }

    public synchronized List<Item> getItems(K key) {
        return items.get(key);
    }

    public synchronized void putItems(K key, List<Item> list) {
        items.put(key, list);
    }

    /** Forgets the node and the trigger items of the key; returns the node it had, or null. */
    public synchronized ViewNode remove(K key) {
        // Both maps drop the key, so no trigger items outlive the node.
        items.remove(key);
        return nodes.remove(key);
    }

    public synchronized Collection<ViewNode> nodes() {
        // A copy, so callers can iterate without holding the lock.
        return new ArrayList<ViewNode>(nodes.values());
    }

    public synchronized Iterable<K> keys() {
        // Union of both key sets without duplicates: keys with nodes come first, then keys that
        // only have items.
        List<K> keys = new ArrayList<K>(nodes.size() + items.size());
        keys.addAll(nodes.keySet());
        for (K key : items.keySet()) {
            if (!nodes.containsKey(key)) {
                keys.add(key);
            }
        }
        return keys;
    }

    public synchronized void clear() {
        nodes.clear();
        items.clear();
    }
}
