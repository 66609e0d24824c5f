package com.apptimize;

/**
 * A unit of work that has a name for diagnostics.
 */
public interface NamedItem {
    /**
     * Nothing here makes the name unique across items.
     */
    String getName();
}
