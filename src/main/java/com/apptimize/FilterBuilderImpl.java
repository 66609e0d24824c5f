/*
 * Concrete FilterBuilder whose self() returns itself so the setters chain.
 */
package com.apptimize;

class FilterBuilderImpl extends FilterBuilder<FilterBuilderImpl> {
    protected FilterBuilderImpl(ClientContext clientContext) {
        super(clientContext);
    }

    @Override
    protected FilterBuilderImpl self() {
        return this;
    }
}
