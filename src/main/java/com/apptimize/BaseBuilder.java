package com.apptimize;

/**
 * Base of the header-record builders (records without fields of their own).
 */
public abstract class BaseBuilder<T extends BaseBuilder<T>> extends RecordSource<T> {
    public BaseBuilder(ClientContext clientContext) {
        // No fields of its own; the record source keeps the client context.
        super(clientContext);
    }
}
