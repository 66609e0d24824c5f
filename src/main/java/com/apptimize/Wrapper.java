package com.apptimize;

/**
 * An integer value; the object it belongs to (may be null) is not kept, as nothing reads it.
 */
public class Wrapper {
    private final Integer value;

    public Wrapper(Object owner, Integer value) {
        // The owner argument is dropped; only the value is kept.
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
