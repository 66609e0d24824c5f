/*
 * Fluent builder for LabeledRecord that adds a label and a parameter map to the common request
 * fields. Setters return the concrete builder through self(), and build hands the builder itself
 * to LabeledRecord, which can read both values through the package-private getters.
 */
package com.apptimize;

import java.util.Map;

public abstract class NamedParamsBuilder<T extends NamedParamsBuilder<T>> extends RequestBuilder<T, LabeledRecord> {

    private String label;
    private Map<String, Object> params;

    public NamedParamsBuilder(ClientContext clientContext) {
        super(clientContext);
    }

    public T setLabel(String label) {
        this.label = label;
        return self();
    }

    public T setParams(Map<String, Object> params) {
        this.params = params;
        return self();
    }

    @Override
    public LabeledRecord build() { return new LabeledRecord(this); }

    String getLabel() {
        return label;
    }

    Map<String, Object> getParams() {
        return params;
    }
}
