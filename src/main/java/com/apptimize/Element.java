package com.apptimize;

/**
 * One element of a visual change (ExperimentItem.toElements): a value to set on a view.
 */
public abstract class Element {
    /** The value to apply (a JSON value: String, Number, Boolean, JSONObject or JSONArray). */
    public abstract Object getValue();
}
