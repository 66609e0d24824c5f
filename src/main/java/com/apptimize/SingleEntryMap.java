/*
 * A HashMap that starts with one entry, name mapped to value, and also keeps holder, name and
 * value in final fields that later puts do not change.
 */
package com.apptimize;

import java.util.HashMap;

class SingleEntryMap
extends HashMap<String, Object> {
    final Object value;
    final Holder holder;
    final String name;

    SingleEntryMap(Holder holder, String name, Object value) {
        this.holder = holder;
        this.name = name;
        this.value = value;
        this.put(this.name, this.value);
    }
}
