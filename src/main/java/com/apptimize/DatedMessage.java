package com.apptimize;

import java.util.Date;

/**
 * {@link DatedMessage} is a simple tuple wrapper holding a timestamp and a message.
 */
public class DatedMessage
{
    private final Date timestamp;
    private final String message;

    private DatedMessage(final Date timestamp, final String message)
    {
        this.timestamp = timestamp;
        this.message = message;
    }

    /**
     * Returns the timestamp of the message.
     *
     * @return the timestamp of the message
     */
    public Date getTimestamp()
    {
        return timestamp;
    }

    /**
     * Returns the message.
     *
     * @return the message
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * Creates a message with its timestamp (used by CacheFiles to hand back the entries it reads).
     */
    static DatedMessage create(final Date timestamp, final String message)
    {
        return new DatedMessage(timestamp, message);
    }
}
