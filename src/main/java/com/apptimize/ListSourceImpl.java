/*
 * Concrete ListSource whose self() returns itself for setter chaining.
 */
package com.apptimize;

class ListSourceImpl extends ListSource<ListSourceImpl> {
    protected ListSourceImpl(ClientContext clientContext) {
        super(clientContext);
    }

    @Override
    protected ListSourceImpl self() {
        return this;
    }
}
