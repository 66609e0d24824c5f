package com.apptimize;

import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A drawable of a visual experiment as the view side of a drawable converter: it gives the Android
 * {@link Drawable} to set on a view, and keeps the extra properties (metadata) its JSON carried.
 */
public abstract class ComponentView {
    private final Map<String, Object> properties = new HashMap<String, Object>();

    /** The parent element is not kept: the callers have none (they all pass null). */
    protected ComponentView(ComponentView parent) {
    }

    /** Gives the drawables of this element back to the context they came from (nothing calls it: none here). */
    public void applyTo(ConfigContext context) {
    }

    /** The drawable to put on a view (the element it is drawn in is given, or null). */
    public abstract Drawable getDrawableFor(ComponentView view);

    public abstract String getLabel();

    /** Writes the extra properties into the JSON of this element. */
    public void writeProperties(JSONObject json) {
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            try {
                // Keys already in the JSON win, so the properties never overwrite the element's
                // own fields.
                if (!json.has(entry.getKey())) {
                    // wrap turns maps, collections and arrays into JSON types. It returns null for
                    // a value it cannot convert, and put then leaves the key out.
                    json.put(entry.getKey(), JSONObject.wrap(entry.getValue()));
                }
            } catch (JSONException e) {
                // A bad entry is logged and skipped; the remaining entries are still written.
                ApptimizeLog.debugThrowable(ComponentView.class.getSimpleName(), entry.getKey(), e);
            }
        }
    }

    /** Keeps the entries of the element's JSON (as plain values) as its extra properties. */
    public void setProperties(Map<String, Object> map) {
        // The map is replaced, not merged. A null map leaves no properties, and the entries are
        // copied, so later changes to the caller's map do not show.
        properties.clear();
        if (map != null) {
            properties.putAll(map);
        }
    }
}
