/*
 * Self-typed fluent builder for IdListPayload carrying a count, a set of ids and a list of
 * filters; build hands the builder itself to IdListPayload, which reads them through the getters.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

abstract public class ListSource<T extends ListSource<T>> extends RequestBuilder<T, IdListPayload> {
    /**
     * Defaults are 0 for count and null for ids and filters until their setters run.
     */
    private int count;
    private Set<Long> ids;
    private List<IdEntry> filters;

    public ListSource(ClientContext clientContext) {
        super(clientContext);
    }

    public T setCount(int count) {
        this.count = count;
        return self();
    }

    public T setIds(Set<Long> ids) {
        // Keeps the caller's set itself, so later changes to that set are seen by build.
        this.ids = ids;
        return self();
    }

    public T setFilters(List<IdEntry> filters) {
        this.filters = filters;
        return self();
    }

    @Override
    public IdListPayload build() {
        return new IdListPayload(this);
    }

    int getCount() {
        return count;
    }

    Set<Long> getIds() {
        return ids;
    }

    List<IdEntry> getFilters() {
        return filters;
    }
}
