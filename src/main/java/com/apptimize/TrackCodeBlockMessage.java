package com.apptimize;

import java.util.Date;

/** A code block ran; sent to the live session with its context only. */
public class TrackCodeBlockMessage extends Item2 {
    private final String codeBlockId;

    public TrackCodeBlockMessage(Long id, Date timestamp, String codeBlockId) {
        super(id, timestamp);
        this.codeBlockId = codeBlockId;
    }

    public String getCodeBlockId() {
        return codeBlockId;
    }
}
