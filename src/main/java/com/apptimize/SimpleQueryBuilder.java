/*
 * Concrete query builder whose self() returns this, so chained calls keep its type.
 */
package com.apptimize;

class SimpleQueryBuilder extends QueryBuilder<SimpleQueryBuilder>
{
    protected SimpleQueryBuilder(ClientContext context)
    {
        super(context);
    }

    @Override
    protected SimpleQueryBuilder self()
    {
        return this;
    }
}
