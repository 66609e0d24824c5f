/*
 * Registers two ImageView properties with the registry, each described by its declaring class,
 * primitive type, property name and the names of its getter and setter.
 */
package com.apptimize;

import android.widget.ImageView;

/**
 * Registers the visual-editor property bindings of {@link ImageView}.
 */
public class ImageViewBindings {
    public static void register(PropertyRegistry registry) {
        registry.registerAndHook(ViewPropertyBinding.createNumeric("imageAlpha", GlobalState.NUMERIC, Properties2.of(ImageView.class, Integer.TYPE, "imageAlpha", "getImageAlpha", "setImageAlpha")));
        // adjustViewBounds is boolean and, unlike imageAlpha, is registered with an explicit
        // Boolean converter.
        registry.registerAndHook(ViewPropertyBinding.create("adjustViewBounds", GlobalState.BOOLEAN, TypeConverter.of(Boolean.class), Properties2.of(ImageView.class, Boolean.TYPE, "adjustViewBounds", "getAdjustViewBounds", "setAdjustViewBounds")));
    }
}
