package com.apptimize;

import java.util.List;

/**
 * A node that carries targeting conditions: its primary list and a secondary one.
 */
public interface ConditionalEvent {
    List<Condition> getConditions();

    /**
     * This is only iterable, unlike the primary list, so it can be walked but not indexed.
     */
    Iterable<Condition> getSecondaryConditions();
}
