package com.apptimize;

/**
 * A dynamic variable of the app: its name, its type and the default value the app gives it. Its
 * {@link #value()} is the value the running experiments give it, or the default.
 */
public class ApptimizeVar<T> {
    /**
     * Type tags stored with each variable. Lookup matches on name and type, so these strings must
     * not change.
     */
    static final String TYPE_STRING = "string";
    static final String TYPE_INTEGER = "int";
    static final String TYPE_DOUBLE = "double";
    static final String TYPE_BOOLEAN = "boolean";

    private final String name;
    private final String type;
    private final T defaultValue;

    ApptimizeVar(String name, String type, T defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public static ApptimizeVar<String> createString(String name, String defaultValue) {
        return register(new ApptimizeVar<String>(name, TYPE_STRING, defaultValue));
    }

    public static ApptimizeVar<Integer> createInteger(String name, Integer defaultValue) {
        return register(new ApptimizeVar<Integer>(name, TYPE_INTEGER, defaultValue));
    }

    public static ApptimizeVar<Double> createDouble(String name, Double defaultValue) {
        return register(new ApptimizeVar<Double>(name, TYPE_DOUBLE, defaultValue));
    }

    public static ApptimizeVar<Boolean> createBoolean(String name, Boolean defaultValue) {
        return register(new ApptimizeVar<Boolean>(name, TYPE_BOOLEAN, defaultValue));
    }

    // The variable already known under this name and type, else this one (see VarReader).
    @SuppressWarnings("unchecked")
    private static <V> ApptimizeVar<V> register(ApptimizeVar<V> var) {
        // Before setup there is nothing to look up, so the new variable is returned as it is.
        if (Apptimize.runtime == null) {
            return var;
        }
        ApptimizeVar<?> known = new VarReader(var).compute();
        // The cast relies on the known variable sharing this name and type tag, so its value type
        // matches.
        return known != null ? (ApptimizeVar<V>) known : var;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    /** The current value: the one the running experiments give this variable, else the default. */
    @SuppressWarnings("unchecked")
    public T value() {
        AppInstance instance = Apptimize.runtime;
        // Not set up yet, so nothing can override the default.
        if (instance == null) {
            return defaultValue;
        }
        // Unchecked cast: if the reader gives a value of another type, the ClassCastException
        // surfaces where the caller uses the result.
        return (T) new ObjectVariableReader(defaultValue, this, instance.getOptions()).compute();
    }
}
