/*
 * Builds list requests. setItems stores the list and returns self() so calls chain, and build
 * hands the builder itself to ListRequest, which reads the items through the package-private
 * getter.
 */
package com.apptimize;

import java.util.List;

/**
 * Builds list requests.
 */
public abstract class ListRequestBuilder<T extends ListRequestBuilder<T>>
        extends RequestBuilder<T,ListRequest>
{
    private List<Item> items;

    public ListRequestBuilder(ClientContext context)
    {
        super(context);
    }

    public T setItems(final List<Item> items)
    {
        this.items = items;
        return self();
    }

    @Override
    public ListRequest build()
    {
        return new ListRequest(this);
    }

    List<Item> getItems()
    {
        return items;
    }
}
