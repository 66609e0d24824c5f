package com.apptimize;

/**
 * Builder of {@link IntRecord}: one int value (the count of pending events when recording was throttled).
 */
public abstract class IntRecordSource<T extends IntRecordSource<T>> extends RequestBuilder<T, IntRecord> {
    /**
     * Zero unless setCount is called.
     */
    private int value;

    public IntRecordSource(ClientContext clientContext) {
        super(clientContext);
    }

    /**
     * Returns the concrete builder type so calls chain, as in setCount(3).build().
     */
    public T setCount(int value) {
        this.value = value;
        return self();
    }

    int getValue() {
        return value;
    }

    @Override
    public IntRecord build() {
        return new IntRecord(this);
    }
}
