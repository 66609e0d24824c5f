package com.apptimize;

/**
 * The model types shared by the property bindings, and a flag read by guard lines (always 0).
 */
public final class GlobalState {
    public static int counter;

    public static final NumberModelType NUMERIC = new NumberModelType("number", Number.class);
    public static final ModelType<Boolean> BOOLEAN = new ModelType<Boolean>("boolean", Boolean.class);
    /**
     * Same instance as BOOLEAN, so identity comparisons between them hold.
     */
    public static final ModelType<Boolean> compoundButton = BOOLEAN;

    private GlobalState() {
    }
}
