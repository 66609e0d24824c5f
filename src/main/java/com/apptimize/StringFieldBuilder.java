/*
 * Self-typed fluent builder holding one string value; build passes the builder itself to
 * SessionFactory, which reads the value through getValue.
 */
package com.apptimize;

abstract public class StringFieldBuilder<T extends StringFieldBuilder<T>> extends RequestBuilder<T, SessionFactory> {
    /**
     * Stays null until setValue is called.
     */
    private String value;

    public StringFieldBuilder(ClientContext clientContext) {
        super(clientContext);
    }

    public T setValue(String value) {
        this.value = value;
        return self();
    }

    @Override
    public SessionFactory build() {
        return new SessionFactory(this);
    }

    String getValue() {
        return value;
    }
}
