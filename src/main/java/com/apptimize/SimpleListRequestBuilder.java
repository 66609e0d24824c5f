/*
 * Concrete list-request builder that fixes the generic type to itself, so chained setters return
 * this class.
 */
package com.apptimize;

class SimpleListRequestBuilder extends ListRequestBuilder<SimpleListRequestBuilder>
{
    protected SimpleListRequestBuilder(ClientContext context)
    {
        super(context);
    }

    @Override
    protected SimpleListRequestBuilder self()
    {
        return this;
    }
}
