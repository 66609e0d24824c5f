/*
 * Registers and hooks two numeric SeekBar bindings, keyProgressIncrement and thumbOffset. Each
 * binding links a property name to an int getter and setter on SeekBar, and uses the NUMERIC value
 * type.
 */
package com.apptimize;

import android.widget.SeekBar;

/**
 * Registers the visual-editor property bindings of {@link SeekBar}.
 */
public class SeekBarBindings {
    public static void register(PropertyRegistry registry) {
        registry.registerAndHook(ViewPropertyBinding.createNumeric("keyProgressIncrement", GlobalState.NUMERIC, Properties2.of(SeekBar.class, Integer.TYPE, "keyProgressIncrement", "getKeyProgressIncrement", "setKeyProgressIncrement")));
        registry.registerAndHook(ViewPropertyBinding.createNumeric("thumbOffset", GlobalState.NUMERIC, Properties2.of(SeekBar.class, Integer.TYPE, "thumbOffset", "getThumbOffset", "setThumbOffset")));
    }
}
