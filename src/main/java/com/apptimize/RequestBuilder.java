/*
 * Holds the fields shared by every record builder: a tag, a client context, min age, max stale and
 * max age durations, last-modified and expiry values, extras, and a session id, sequence number,
 * timestamp and raw time. Each setter stores its value and returns self(), so chained calls on a
 * subclass keep the subclass type. build then turns the finished builder into a record of type E.
 * Fields that are never set stay null or 0.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.Map;

/**
 * Base type for record building.
 *
 * @param <T> the builder type (for fancy self-type template stuff)
 */
public abstract class RequestBuilder<T extends RequestBuilder<T, E>, E extends BaseRecord> implements Serializable {

    private static final long serialVersionUID = 0L;

    private String tag;
    /**
     * Set once in the constructor and never changed afterwards; it is the only final instance
     * field.
     */
    private final ClientContext type;
    private long minAge;
    private long maxStale;
    private long maxAge;
    private long lastModified;
    private long expiry;
    private Map<String, Object> extras;

    public RequestBuilder(ClientContext type) {
        this.type = type;
    }

    /**
     * Subclasses return this. The setters rely on it to hand callers the concrete builder type, as
     * SimpleBuilder does.
     */
    protected abstract T self();

    public ClientContext getType() {
        return type;
    }

    public T setTag(String tag) {
        this.tag = tag;
        return self();
    }

    public T setMinAge(long minDurationInMillis) {
        this.minAge = minDurationInMillis;
        return self();
    }

    public T setMaxStale(long maxStaleDurationInMillis) {
        this.maxStale = maxStaleDurationInMillis;
        return self();
    }

    public T setMaxAge(long maxAgeInMillis) {
        this.maxAge = maxAgeInMillis;
        return self();
    }

    public T setLastModified(long lastModified) {
        this.lastModified = lastModified;
        return self();
    }

    public T setExpiry(long expiry) {
        this.expiry = expiry;
        return self();
    }

    public T setExtras(Map<String, Object> extras) {
        this.extras = extras;
        return self();
    }

    /**
     * Returns the map given to setExtras under a different name, and null until that setter is
     * called.
     */
    public Map<String, Object> getMetadata() {
        return extras;
    }

    public abstract E build();

    public long getMaxAge() {
        return maxAge;
    }

    public long getLastModified() {
        return lastModified;
    }

    /**
     * No key by default; ParamsBuilder overrides this to return its KeyType.
     */
    public KeyType getKey() {
        return null;
    }

    private String sessionId;
    private long sequenceNumber;
    private long timestamp;
    private long rawTime;

    public T setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return self();
    }

    public String getSessionId() {
        return sessionId;
    }

    public T setSequenceNumber(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
        return self();
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public T setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return self();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public T setRawTime(long rawTime) {
        this.rawTime = rawTime;
        return self();
    }

    public long getRawTime() {
        return rawTime;
    }
}
