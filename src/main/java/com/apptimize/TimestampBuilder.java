/*
 * Self-typed fluent builder for TimestampQuery carrying start time, end time and server date;
 * build passes the builder itself to TimestampQuery, which reads them through the package-private
 * getters.
 */
package com.apptimize;

public abstract class TimestampBuilder<T extends TimestampBuilder<T>> extends RequestBuilder<T, TimestampQuery> {
    /**
     * All three values default to 0 if their setters are not called.
     */
    private long startTime;
    private long endTime;
    private long serverDate;

    public TimestampBuilder(ClientContext clientContext) {
        super(clientContext);
    }

    /**
     * No check is made that the start comes before the end; values are stored as given.
     */
    public T setStartTime(long startTime) {
        this.startTime = startTime;
        return self();
    }

    public T setEndTime(long endTime) {
        this.endTime = endTime;
        return self();
    }

    public T setServerDate(long serverDate) {
        this.serverDate = serverDate;
        return self();
    }

    @Override
    public TimestampQuery build() {
        return new TimestampQuery(this);
    }

    long getStartTime() {
        return startTime;
    }

    long getEndTime() {
        return endTime;
    }

    long getServerDate() {
        return serverDate;
    }
}
