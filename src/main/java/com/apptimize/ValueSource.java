/*
 * Self-typed fluent builder holding one name; build passes itself to KeyedValuePayload, which
 * reads the name through getName.
 */
package com.apptimize;

abstract public class ValueSource<T extends ValueSource<T>> extends RequestBuilder<T, KeyedValuePayload> {
    /**
     * Stays null until setName is called.
     */
    private String name;

    public ValueSource(ClientContext clientContext) {
        super(clientContext);
    }

    public T setName(String name) {
        this.name = name;
        return self();
    }

    @Override
    public KeyedValuePayload build() {
        return new KeyedValuePayload(this);
    }

    String getName() {
        return name;
    }
}
