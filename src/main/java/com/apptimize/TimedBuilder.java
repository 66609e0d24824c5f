package com.apptimize;

/**
 * Base builder for {@link RangeRecord}.
 *
 * @param <T> the builder type (for fancy self-type template stuff)
 */
public abstract class TimedBuilder<T extends TimedBuilder<T>> extends RequestBuilder<T, RangeRecord> {

    private long start;
    private long end;

    public TimedBuilder(ClientContext clientContext) {
        super(clientContext);
    }

    public T setStart(long start) {
        this.start = start;
        return self();
    }

    public T setEnd(long end) {
        this.end = end;
        return self();
    }

    @Override
    public RangeRecord build() { return new RangeRecord(this); }

    /** The range info is not kept: nothing reads it. */
    public T setRangeInfo(long rangeInfo) {
        return self();
    }

    long getStartTime() {
        return start;
    }

    long getEndTime() {
        return end;
    }
}
