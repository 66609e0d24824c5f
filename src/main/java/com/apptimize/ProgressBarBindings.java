/*
 * Registers and hooks four ProgressBar properties for the visual editor. Max, progress and
 * secondaryProgress are numeric int properties, and indeterminate is a boolean one; each names its
 * getter and setter.
 */
package com.apptimize;

import android.widget.ProgressBar;

/**
 * Registers the visual-editor property bindings of {@link ProgressBar}.
 */
public class ProgressBarBindings {
    public static void register(PropertyRegistry registry) {
        registry.registerAndHook(ViewPropertyBinding.createNumeric("max", GlobalState.NUMERIC, Properties2.of(ProgressBar.class, Integer.TYPE, "max", "getMax", "setMax")));
        registry.registerAndHook(ViewPropertyBinding.createNumeric("progress", GlobalState.NUMERIC, Properties2.of(ProgressBar.class, Integer.TYPE, "progress", "getProgress", "setProgress")));
        registry.registerAndHook(ViewPropertyBinding.createNumeric("secondaryProgress", GlobalState.NUMERIC, Properties2.of(ProgressBar.class, Integer.TYPE, "secondaryProgress", "getSecondaryProgress", "setSecondaryProgress")));
        // Unlike the numeric bindings, the boolean one takes an explicit TypeConverter for Boolean
        // values.
        registry.registerAndHook(ViewPropertyBinding.create("indeterminate", GlobalState.BOOLEAN, TypeConverter.of(Boolean.class), Properties2.of(ProgressBar.class, Boolean.TYPE, "indeterminate", "isIndeterminate", "setIndeterminate")));
    }
}
