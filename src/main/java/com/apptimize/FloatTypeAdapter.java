/*
 * Converts between Number models and Float views. A Float passes through unchanged as a Number,
 * and any Number is narrowed with floatValue, so a Double 2.5 becomes 2.5f.
 */
package com.apptimize;

/**
 * Adapts {@code Float} to {@code Number}.
 *
 */
public class FloatTypeAdapter implements Converter<Number, Float> {

    @Override
    public Number toModel(Float f) {
        return f;
    }

    @Override
    public Float toView(Number n) {
        return n.floatValue();
    }

    @Override
    public Class<Number> getModelClass() {
        return Number.class;
    }

    @Override
    public Class<Float> getValueClass() {
        return Float.class;
    }
}
