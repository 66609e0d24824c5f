/*
 * Registers and hooks eight View bindings through the given registry: six float transform
 * properties, visibility as an integer and enabled as a boolean. Each binding pairs a property
 * name and a value kind with a converter and a Properties2 descriptor that names the property's
 * type and its View getter and setter.
 */
package com.apptimize;

import android.view.View;

/**
 * Registers the visual-editor property bindings of every {@link View}.
 */
public class ViewBindings {
    public static void register(PropertyRegistry registry) {
        // The six float properties share the NUMERIC kind and a FloatTypeAdapter, with a new
        // adapter built for each call.
        registry.registerAndHook(ViewPropertyBinding.create("alpha", GlobalState.NUMERIC, new FloatTypeAdapter(), Properties2.of(View.class, Float.TYPE, "alpha", "getAlpha", "setAlpha")));
        registry.registerAndHook(ViewPropertyBinding.create("rotation", GlobalState.NUMERIC, new FloatTypeAdapter(), Properties2.of(View.class, Float.TYPE, "rotation", "getRotation", "setRotation")));
        registry.registerAndHook(ViewPropertyBinding.create("scaleX", GlobalState.NUMERIC, new FloatTypeAdapter(), Properties2.of(View.class, Float.TYPE, "scaleX", "getScaleX", "setScaleX")));
        registry.registerAndHook(ViewPropertyBinding.create("scaleY", GlobalState.NUMERIC, new FloatTypeAdapter(), Properties2.of(View.class, Float.TYPE, "scaleY", "getScaleY", "setScaleY")));
        registry.registerAndHook(ViewPropertyBinding.create("translationX", GlobalState.NUMERIC, new FloatTypeAdapter(), Properties2.of(View.class, Float.TYPE, "translationX", "getTranslationX", "setTranslationX")));
        registry.registerAndHook(ViewPropertyBinding.create("translationY", GlobalState.NUMERIC, new FloatTypeAdapter(), Properties2.of(View.class, Float.TYPE, "translationY", "getTranslationY", "setTranslationY")));
        // Visibility is an int property, so it goes through createNumeric rather than a float
        // adapter.
        registry.registerAndHook(ViewPropertyBinding.createNumeric("visibility", GlobalState.NUMERIC, Properties2.of(View.class, Integer.TYPE, "visibility", "getVisibility", "setVisibility")));
        // The getter here is isEnabled rather than a get-prefixed name, and the value is converted
        // through a Boolean converter.
        registry.registerAndHook(ViewPropertyBinding.create("enabled", GlobalState.BOOLEAN, TypeConverter.of(Boolean.class), Properties2.of(View.class, Boolean.TYPE, "enabled", "isEnabled", "setEnabled")));
    }
}
