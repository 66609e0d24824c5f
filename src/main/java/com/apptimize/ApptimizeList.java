package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/** A list value of a dynamic variable. */
public class ApptimizeList<T> extends McvBase {
    private final List<T> values;

    public ApptimizeList(List<T> values) {
        this.values = values == null ? new ArrayList<T>() : new ArrayList<T>(values);
    }

    @Override
    public String getName() {
        return "list";
    }
}
