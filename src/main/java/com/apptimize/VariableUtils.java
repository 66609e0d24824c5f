package com.apptimize;

/** Reads a dynamic variable for the live session's variable list. */
public final class VariableUtils {
    private VariableUtils() {
    }

    /**
     * Each method reads one property of the variable; a null variable throws.
     */
    public static String getName(ApptimizeVar var) {
        return var.getName();
    }

    /** The current value (from the running experiments, else the default). */
    public static Object getValue(ApptimizeVar var) {
        return var.value();
    }

    public static String getType(ApptimizeVar var) {
        return var.getType();
    }

    public static Object getDefaultValue(ApptimizeVar var) {
        return var.getDefaultValue();
    }
}
