/*
 * Registers ListView's dividerHeight with the registry as a numeric int property, named together
 * with its getter and setter.
 */
package com.apptimize;

import android.widget.ListView;

/**
 * Registers the visual-editor property bindings of {@link ListView}.
 */
public class ListViewBindings {
    public static void register(PropertyRegistry registry) {
        registry.registerAndHook(ViewPropertyBinding.createNumeric("dividerHeight", GlobalState.NUMERIC, Properties2.of(ListView.class, Integer.TYPE, "dividerHeight", "getDividerHeight", "setDividerHeight")));
    }
}
