/*
 * Concrete ValueSource that closes its self type with itself; self() returns this instance.
 */
package com.apptimize;

class ValueSourceImpl extends ValueSource<ValueSourceImpl> {
    protected ValueSourceImpl(ClientContext clientContext) {
        super(clientContext);
    }

    @Override
    protected ValueSourceImpl self() {
        return this;
    }
}
