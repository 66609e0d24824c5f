package com.apptimize;

/**
 * Converts between a numeric model value and an int view property. Values read from the view are given
 * back as the numeric type (Integer when it is {@code Number.class}).
 */
public class Converter2 implements Converter<Number, Integer> {
    private final Class<? extends Number> numericType;

    public Converter2() {
        this(Number.class);
    }

    public Converter2(Class<? extends Number> numericType) {
        this.numericType = numericType;
    }

    @Override
    public Number toModel(Integer value) {
        if (value == null) {
            return null;
        }
        // The value is widened to the requested type; any other type returns the Integer
        // unchanged.
        if (numericType == Long.class) {
            return Long.valueOf(value.longValue());
        }
        if (numericType == Double.class) {
            return Double.valueOf(value.doubleValue());
        }
        if (numericType == Float.class) {
            return Float.valueOf(value.floatValue());
        }
        return value;
    }

    @Override
    public Integer toView(Number value) {
        // This truncates: 2.9 gives 2, and a long outside the int range wraps around.
        return value == null ? null : Integer.valueOf(value.intValue());
    }

    @Override
    public Class<Number> getModelClass() {
        // This is always Number, even when a narrower type was given.
        return Number.class;
    }

    @Override
    public Class<Integer> getValueClass() {
        return Integer.class;
    }
}
