package com.apptimize;

import java.util.Collections;
import java.util.Set;

/**
 * An instant update or a winner applied to the app: the label of the branch of the configuration that
 * carries it, and the keys of the values it sets.
 */
public class ApptimizeInstantUpdateOrWinnerInfo {
    private final String name;
    private final Set<String> keys;

    ApptimizeInstantUpdateOrWinnerInfo(String name, Set<String> keys) {
        this.name = name;
        // A read-only view over the caller's set, so later changes to that set still show through
        // getKeys.
        this.keys = Collections.unmodifiableSet(keys);
    }

    public String getName() {
        return name;
    }

    public Set<String> getKeys() {
        return keys;
    }

    @Override
    public String toString() {
        // For example, name "x" with keys a and b gives "x[a, b]".
        return name + keys;
    }
}
