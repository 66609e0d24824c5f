package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item of a view path: the selector of a tree root or of a view under its parent. A path (a list of
 * items from the root down) identifies a view across runs; the visual config is indexed by such paths
 * ({@link PathIndex}). Items are equal when their selectors are.
 */
public class Item {
    /**
     * Equality and hashing rest on the selector alone, so it must not be null.
     */
    private final ClassSelector selector;

    public Item(ClassSelector selector) {
        this.selector = selector;
    }

    /** The path as a JSON array of selectors. */
    public static Object pathToJson(List<Item> path) throws JSONException {
        // Each item writes its selector's JSON, which fromJson reads back through
        // ClassSelector.fromJson.
        JSONArray array = new JSONArray();
        for (Item item : path) {
            array.put(item.toJson());
        }
        return array;
    }

    /** Reads a path written by {@link #pathToJson}. */
    public static List<Item> pathFromJson(JSONArray array) throws JSONException {
        // Items keep the array order, root first. An empty array gives an empty path.
        List<Item> path = new ArrayList<Item>(array.length());
        for (int i = 0; i < array.length(); i++) {
            path.add(fromJson(array.getJSONObject(i)));
        }
        return path;
    }

    public static Item fromJson(JSONObject json) throws JSONException {
        return new Item(ClassSelector.fromJson(json));
    }

    public JSONObject toJson() throws JSONException {
        return selector.toJson();
    }

    @Override
    public boolean equals(Object o) {
        // Two paths match across runs when every pair of selectors is equal.
        return o instanceof Item && selector.equals(((Item) o).selector);
    }

    @Override
    public int hashCode() {
        return selector.hashCode();
    }

    @Override
    public String toString() {
        return selector.toString();
    }
}
