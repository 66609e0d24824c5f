package com.apptimize;

import android.view.View;
import android.widget.Checkable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state of a tracked view for the view-tree snapshot: enabled, selected, focused, pressed, activated,
 * checked (checkable views), and whether the visual config changes it.
 */
class ViewStateJson extends JSONObject {
    ViewStateJson(ViewTracker tracker, View view) {
        try {
            put("enabled", view.isEnabled());
            put("selected", view.isSelected());
            put("focused", view.isFocused());
            put("pressed", view.isPressed());
            put("activated", view.isActivated());
            if (view instanceof Checkable) {
                put("checked", ((Checkable) view).isChecked());
            }
            // Marked as changed when the tracker holds expected values, meaning the config sets at
            // least one of this view's properties.
            put("changed", !tracker.expectedValues.isEmpty());
        } catch (JSONException e) {
            // A JSON error is only logged; the object keeps the keys put before it.
            ApptimizeLog.debugThrowable(ViewTracker.tag, e.getMessage(), e);
        }
    }
}
