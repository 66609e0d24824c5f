/*
 * A JsonValue holding a read-only view of the passed list, not a copy: later changes to that list
 * still show, and a null list throws.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

public class ListValue extends JsonValue {
    private final List<Object> items;

    public List<Object> getItems() {
        return items;
    }

    public ListValue(long timestamp, double value, List<Object> items) {
        super(timestamp, value);
        this.items = Collections.unmodifiableList(items);
    }

}
