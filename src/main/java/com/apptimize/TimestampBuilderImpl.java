/*
 * Concrete TimestampBuilder whose self() returns itself for chaining.
 */
package com.apptimize;

class TimestampBuilderImpl extends TimestampBuilder<TimestampBuilderImpl> {
    protected TimestampBuilderImpl(ClientContext clientContext) {
        super(clientContext);
    }

    @Override
    protected TimestampBuilderImpl self() {
        return this;
    }
}
