/*
 * Registers four TextView bindings with the registry, all marked NUMERIC: text size, text color,
 * vertical gravity and max lines.
 */
package com.apptimize;

import android.widget.TextView;

/**
 * Registers the visual-editor property bindings of {@link TextView}.
 */
public class TextViewBindings {
    public static void register(PropertyRegistry registry) {
        // Only text size gets an explicit FloatTypeAdapter for its float value; the others go
        // through createNumeric.
        registry.registerAndHook(ViewPropertyBinding.create("textSize", GlobalState.NUMERIC, new FloatTypeAdapter(), Properties2.of(TextView.class, Float.TYPE, "textSize", "getTextSize", "setTextSize")));
        registry.registerAndHook(ViewPropertyBinding.createNumeric("textColor", GlobalState.NUMERIC, Properties2.of(TextView.class, Integer.TYPE, "textColor", "getCurrentTextColor", "setTextColor")));
        // Vertical gravity uses its own accessor class rather than a getter and setter pair looked
        // up by name.
        registry.registerAndHook(ViewPropertyBinding.createNumeric("verticalGravity", GlobalState.NUMERIC, new TextViewGravityAccessor()));
        registry.registerAndHook(ViewPropertyBinding.createNumeric("maxLines", GlobalState.NUMERIC, Properties2.of(TextView.class, Integer.TYPE, "maxLines", "getMaxLines", "setMaxLines")));
    }
}
