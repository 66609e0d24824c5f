/*
 * Holds one tracked event: its name, key type and attributes, with the id and timestamp passed on
 * to Item2.
 */
package com.apptimize;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** An event the app tracked: its name, the user key it belongs to and its attributes. */
public class TrackEventItem extends Item2 {
    private final String eventName;
    private final KeyType keyType;
    private final Map<String, ?> attrs;

    public TrackEventItem(Long id, Date timestamp, String eventName, KeyType keyType, Map<String, ?> attrs) {
        super(id, timestamp);
        this.eventName = eventName;
        this.keyType = keyType;
        // A null map becomes an immutable empty map. Otherwise the attributes are copied into a
        // new HashMap, so later changes to the caller's map do not reach this item.
        this.attrs = attrs == null ? Collections.<String, Object>emptyMap() : new HashMap<String, Object>(attrs);
    }

    public String getEventName() {
        return eventName;
    }

    public KeyType getKeyType() {
        return keyType;
    }

    public Map<String, ?> getAttrs() {
        return attrs;
    }
}
