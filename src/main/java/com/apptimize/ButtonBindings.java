package com.apptimize;

import android.widget.Button;

/**
 * Registers the visual-editor property bindings of {@link Button}.
 */
public class ButtonBindings {
    public static void register(PropertyRegistry registry) {
        // The getter and setter take a primitive boolean, hence Boolean.TYPE.
        registry.registerAndHook(ViewPropertyBinding.create("allCaps", GlobalState.BOOLEAN, TypeConverter.of(Boolean.class), Properties2.of(Button.class, Boolean.TYPE, "allCaps", "isAllCaps", "setAllCaps")));
    }
}
