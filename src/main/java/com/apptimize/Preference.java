package com.apptimize;

/**
 * A named, typed setting: its preference key and its current value.
 */
public abstract class Preference<T> {
    public abstract String getKey();

    public abstract T getValue();

    /** Sets the value; a null value is ignored. */
    public abstract void setValue(T value);
}
