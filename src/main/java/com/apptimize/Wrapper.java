package com.apptimize;

/**
 * An integer value together with the object it belongs to (may be null).
 */
public class Wrapper {
    private final Object owner;
    private final Integer value;

    public Wrapper(Object owner, Integer value) {
        this.owner = owner;
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
