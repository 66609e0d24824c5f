package com.apptimize;

/**
 * Adapts {@code Float} to {@code Number}.
 *
 */
public class FloatTypeAdapter implements Converter<Number, Float> {

    @Override
    public Number toNumber(Float f) {
        return f;
    }

    @Override
    public Float toFloat(Number n) {
        return n.floatValue();
    }

    @Override
    public Class<Number> getNumberClass() {
        return Number.class;
    }

    @Override
    public Class<Float> getFloatClass() {
        return Float.class;
    }
}
