/*
 * Self-typed fluent builder for FilterQuery: each setter returns the concrete subtype through
 * self(), and build passes the builder itself to FilterQuery, which reads the values back through
 * the getters.
 */
package com.apptimize;

public abstract class FilterBuilder<T extends FilterBuilder<T>> extends RequestBuilder<T, FilterQuery> {
    /**
     * Stays 0 and filter stays null unless their setters are called before build.
     */
    private long timestamp;
    private IdEntry filter;

    public FilterBuilder(ClientContext clientContext) {
        super(clientContext);
    }

    public T setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return self();
    }

    public T setFilter(IdEntry filter) {
        this.filter = filter;
        return self();
    }

    @Override
    public FilterQuery build() {
        return new FilterQuery(this);
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    IdEntry getFilter() {
        return filter;
    }
}
