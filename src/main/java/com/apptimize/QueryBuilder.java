/*
 * Builds query requests. withIds and withRecords store a set of ids and a list of records, and
 * each returns self() so calls chain. build hands the builder to QueryRequest, which reads both
 * back through package-private getters. Anything left unset stays null.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class QueryBuilder<T extends QueryBuilder<T>> extends RequestBuilder<T,QueryRequest>
{
    private Set<Long> ids;
    private List<IdEntry> records;
    public QueryBuilder(ClientContext clientContext) {
        super(clientContext);
    }

    public T withIds(Set<Long> ids)
    {
        this.ids = ids;
        return self();
    }

    public T withRecords(List<IdEntry> records)
    {
        this.records = records;
        return self();
    }

    public T withParams(Map<String, Object> params)
    {
        return self();
    }

    @Override
    public QueryRequest build()
    {
        return new QueryRequest(this);
    }

    Set<Long> getIds() {
        return ids;
    }

    List<IdEntry> getRecords() {
        return records;
    }
}
