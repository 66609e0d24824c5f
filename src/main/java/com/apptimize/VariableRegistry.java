package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The dynamic variables the app created, by name (one name may hold variables of several types).
 */
public final class VariableRegistry {
    /**
     * The map and its lists are not thread-safe; every access goes through the synchronized
     * methods below.
     */
    private static final Map<String, List<ApptimizeVar>> variables = new HashMap<String, List<ApptimizeVar>>();

    private VariableRegistry() {
    }

    /** The variable registered before under the same name and type, else this one (now registered). */
    public static synchronized ApptimizeVar register(ApptimizeVar var) {
        List<ApptimizeVar> list = variables.get(var.getName());
        if (list == null) {
            list = new ArrayList<ApptimizeVar>();
            variables.put(var.getName(), list);
        }
        for (ApptimizeVar known : list) {
            // Types compare with equals, and two null types count as equal; a matching name alone
            // is not a match.
            if (known.getType() == null ? var.getType() == null : known.getType().equals(var.getType())) {
                return known;
            }
        }
        list.add(var);
        return var;
    }

    public static synchronized Map<String, List<ApptimizeVar>> getAll() {
        Map<String, List<ApptimizeVar>> copy = new HashMap<String, List<ApptimizeVar>>();
        for (Map.Entry<String, List<ApptimizeVar>> entry : variables.entrySet()) {
            // Each list is copied as well, so callers can iterate while registration goes on.
            copy.put(entry.getKey(), new ArrayList<ApptimizeVar>(entry.getValue()));
        }
        return copy;
    }
}
