package com.apptimize;

import java.util.Date;

/**
 * One item of an action event sent to the live session (an impression, an event, an HTTP event or a
 * code-block message); items without an id are not sent.
 */
public abstract class Item2 {
    private final Long id;
    private final Date timestamp;

    /**
     * The Date is kept as given, not copied, so changing it later changes the item.
     */
    protected Item2(Long id, Date timestamp) {
        this.id = id;
        this.timestamp = timestamp;
    }

    public Long getId() {
        return id;
    }

    public Date getTimestamp() {
        return timestamp;
    }
}
