package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An action attached to a view of a visual experiment, described by its type and value.
 */
public class ActionDescriptor {
    static final String KEY_TYPE = "type";
    static final String KEY_VALUE = "value";

    private String type;
    private String value;

    /**
     * Reads the type and value of the action; a null object gives an action without them.
     */
    public ActionDescriptor(JSONObject json) {
        if (json != null) {
            // An absent key leaves the field null rather than an empty string.
            this.type = json.optString(KEY_TYPE, null);
            this.value = json.optString(KEY_VALUE, null);
        }
    }

    public String getType() {
        return type;
    }

    /**
     * The key of an action is its type, so this returns the same field as getType.
     */
    public String getKey() {
        return type;
    }

    public String getValue() {
        return value;
    }

    /**
     * Writes the fields of this action into the given object.
     */
    public void writeToJson(JSONObject json) throws JSONException {
        // A null field removes the key instead of writing a value, so a round trip keeps it
        // absent.
        json.put(KEY_TYPE, type);
        json.put(KEY_VALUE, value);
    }

    public void toJson(JSONObject json) throws JSONException {
        writeToJson(json);
    }

    /**
     * Called before the action is described; subclasses bring their state up to date here.
     */
    public void prepare() {
    }
}
