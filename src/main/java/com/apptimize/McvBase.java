package com.apptimize;

/** Base of the container variable values (lists and dictionaries): the name of the container type. */
public abstract class McvBase {
    /**
     * Each subclass gives the name of its own container type.
     */
    public abstract String getName();
}
