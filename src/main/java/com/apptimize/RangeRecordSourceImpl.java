/*
 * Concrete TimedBuilder whose self() returns itself so chained setters keep this type.
 */
package com.apptimize;

class RangeRecordSourceImpl extends TimedBuilder<RangeRecordSourceImpl> {
    protected RangeRecordSourceImpl(ClientContext clientContext) {
        super(clientContext);
    }

    @Override
    protected RangeRecordSourceImpl self() {
        return this;
    }
}
