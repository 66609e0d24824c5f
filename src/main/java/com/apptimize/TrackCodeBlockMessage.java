package com.apptimize;

import java.util.Date;

/** A code block ran; sent to the live session with its context only. */
public class TrackCodeBlockMessage extends Item2 {
    /**
     * Carries only the id and timestamp of the base item.
     */
    public TrackCodeBlockMessage(Long id, Date timestamp) {
        super(id, timestamp);
    }
}
