/*
 * Concrete IntRecordSource builder whose self() returns this, so the inherited setters chain on
 * SimpleBuilder.
 */
package com.apptimize;

class SimpleBuilder extends IntRecordSource<SimpleBuilder> {

    protected SimpleBuilder(ClientContext clientContext) {
        super(clientContext);
    }

    @Override
    protected SimpleBuilder self() {
        return this;
    }
}
