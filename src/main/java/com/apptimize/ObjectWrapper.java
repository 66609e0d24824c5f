package com.apptimize;

/**
 * Wraps an object in a class that can not be constructed externally.
 */
public class ObjectWrapper {
    private Object value;

    ObjectWrapper(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return this.value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ObjectWrapper && value.equals(((ObjectWrapper)obj).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
