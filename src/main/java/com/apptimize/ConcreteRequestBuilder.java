/*
 * Closes the self-typed generic of BaseBuilder: self() returns this instance, so chained calls
 * keep this type.
 */
package com.apptimize;

public class ConcreteRequestBuilder extends BaseBuilder<ConcreteRequestBuilder>
{
    protected ConcreteRequestBuilder(ClientContext context) {
        super(context);
    }

    @Override
    public ConcreteRequestBuilder self()
    {
        return this;
    }
}
