/*
 * Fluent builder for KeyedRecord that adds a name, a KeyType and a parameter map to the common
 * request fields. Setters return the concrete builder through self(), and build hands the builder
 * to KeyedRecord. getKey overrides the base version, which returns null, so that it returns the
 * key type that was set.
 */
package com.apptimize;

import java.util.Map;

public abstract class ParamsBuilder<T extends ParamsBuilder<T>> extends RequestBuilder<T, KeyedRecord> {

    private String name;
    private KeyType keyType;
    private Map<String, Object> params;

    public ParamsBuilder(ClientContext clientContext) {
        super(clientContext);
    }

    public T setName(String name) {
        this.name = name;
        return self();
    }

    public T setKeyType(KeyType keyType) {
        this.keyType = keyType;
        return self();
    }

    public T setParams(Map<String, Object> params) {
        this.params = params;
        return self();
    }

    @Override
    public KeyedRecord build() { return new KeyedRecord(this); }

    @Override
    public KeyType getKey() { return keyType;}

    String getName() {
        return name;
    }

    Map<String, Object> getProperties() {
        return params;
    }
}
