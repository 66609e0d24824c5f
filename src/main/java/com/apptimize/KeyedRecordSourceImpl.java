/*
 * Concrete ParamsBuilder whose self returns this, so builder calls that return self() yield this
 * type.
 */
package com.apptimize;

class KeyedRecordSourceImpl extends ParamsBuilder<KeyedRecordSourceImpl> {
    protected KeyedRecordSourceImpl(ClientContext clientContext) {
        super(clientContext);
    }

    @Override
    protected KeyedRecordSourceImpl self() {
        return this;
    }
}
