/*
 * Self-typed builder that creates an EventRecord from its own state when built.
 */
package com.apptimize;

abstract public class RecordSource<T extends RecordSource<T>> extends RequestBuilder<T, EventRecord> {
    public RecordSource(ClientContext clientContext) {
        super(clientContext);
    }

    @Override
    public EventRecord build() {
        return new EventRecord(this);
    }
}
