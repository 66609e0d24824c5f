/*
 * Concrete StringFieldBuilder whose self() returns itself so setValue chains.
 */
package com.apptimize;

class StringFieldBuilderImpl extends StringFieldBuilder<StringFieldBuilderImpl> {
    protected StringFieldBuilderImpl(ClientContext clientContext) {
        super(clientContext);
    }

    @Override
    protected StringFieldBuilderImpl self() {
        return this;
    }
}
