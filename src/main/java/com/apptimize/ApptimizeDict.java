package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** A dictionary value of a dynamic variable. */
public class ApptimizeDict<T> extends McvBase {
    private final Map<String, T> values;

    public ApptimizeDict(Map<String, T> values) {
        this.values = values == null ? new HashMap<String, T>() : new HashMap<String, T>(values);
    }

    @Override
    public String getName() {
        return "dictionary";
    }
}
