package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Gathers the SDK parameters of allocations; a later allocation's value replaces an earlier one.
 */
public class ParameterBuilder {
    private final Map<String, Object> parameters = new HashMap<String, Object>();

    private ParameterBuilder() {
    }

    public static ParameterBuilder create() {
        return new ParameterBuilder();
    }

    public ParameterBuilder apply(Map<String, Object> values) {
        if (values != null) {
            // putAll lets a later map replace earlier values under the same key; a null map adds
            // nothing.
            parameters.putAll(values);
        }
        return this;
    }

    public Map<String, Object> build() {
        // Built from a copy, so later apply calls do not change a map already returned.
        return Collections.unmodifiableMap(new HashMap<String, Object>(parameters));
    }
}
