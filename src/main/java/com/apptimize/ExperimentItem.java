package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item of a visual experiment's configuration: the view it applies to (its path), the elements
 * (property values with their types) that it sets and the actions attached to the view.
 * The static int is a flag read by guard lines (always 0).
 */
public class ExperimentItem {
    public static int count;

    static final String KEY_PATH = "path";
    static final String KEY_ELEMENTS = "elements";
    static final String KEY_ACTIONS = "actions";
    static final String KEY_TYPE = "type";
    static final String KEY_VALUE = "value";
    static final String KEY_VALUE_TYPE = "valueType";

    private final List<Item> path;
    private final List<Element> elements;
    private final List<ActionDescriptor> actions;

    public ExperimentItem(List<Item> path, List<Element> elements, List<ActionDescriptor> actions) {
        // These are copies, so later changes to the caller's lists don't reach the item, and the
        // getters can't modify it.
        this.path = Collections.unmodifiableList(new ArrayList<Item>(path));
        this.elements = Collections.unmodifiableList(new ArrayList<Element>(elements));
        this.actions = Collections.unmodifiableList(new ArrayList<ActionDescriptor>(actions));
    }

    public static ExperimentItem fromJson(JSONObject json) throws JSONException {
        JSONArray pathArray = json.optJSONArray(KEY_PATH);
        // An absent path gives an empty path, not null.
        List<Item> path = pathArray == null ? new ArrayList<Item>() : Item.pathFromJson(pathArray);

        List<Element> elements = new ArrayList<Element>();
        JSONArray elementArray = json.optJSONArray(KEY_ELEMENTS);
        if (elementArray != null) {
            for (int i = 0; i < elementArray.length(); i++) {
                JSONObject element = elementArray.getJSONObject(i);
                // "type" is required; an absent "value" becomes null, and valueType is null both
                // when absent and when JSON null.
                elements.add(new Slot(element.getString(KEY_TYPE), element.opt(KEY_VALUE),
                        element.isNull(KEY_VALUE_TYPE) ? null : element.optString(KEY_VALUE_TYPE, null)));
            }
        }

        List<ActionDescriptor> actions = new ArrayList<ActionDescriptor>();
        JSONArray actionArray = json.optJSONArray(KEY_ACTIONS);
        if (actionArray != null) {
            for (int i = 0; i < actionArray.length(); i++) {
                // Each action object is parsed by ActionDescriptor; a non-object entry throws.
                actions.add(new ActionDescriptor(actionArray.getJSONObject(i)));
            }
        }
        return new ExperimentItem(path, elements, actions);
    }

    /**
     * The array must not be null; one bad entry fails the whole list.
     */
    public static List<ExperimentItem> parseList(JSONArray array) throws JSONException {
        List<ExperimentItem> items = new ArrayList<ExperimentItem>();
        for (int i = 0; i < array.length(); i++) {
            items.add(fromJson(array.getJSONObject(i)));
        }
        return items;
    }

    /**
     * All elements of the given items, in order.
     */
    public static List<Element> toElements(List<ExperimentItem> items) {
        List<Element> result = new ArrayList<Element>();
        // Null items give an empty list rather than an exception.
        if (items != null) {
            for (ExperimentItem item : items) {
                result.addAll(item.elements);
            }
        }
        return result;
    }

    /** The path of the view the item applies to, from the root down (a fresh list). */
    public List<Item> getPath() {
        return new ArrayList<Item>(path);
    }

    public List<Element> getElements() {
        // Already unmodifiable, so it is returned as is; unlike getPath, no copy is made.
        return elements;
    }

    public List<ActionDescriptor> getActions() {
        return actions;
    }
}
