package com.apptimize;

/**
 * A numeric model type. Any {@link Number} is accepted as a value; values read from views are given back
 * as the numeric type ({@code Number.class} keeps them as they are).
 */
public class NumberModelType extends ModelType<Number> {
    private final Class<? extends Number> numericType;

    public NumberModelType(String name, Class<? extends Number> numericType) {
        // The model class is always Number.class. numericType only names the type that view values
        // are given back as.
        super(name, Number.class);
        this.numericType = numericType;
    }

    public Class<? extends Number> getNumericType() {
        return numericType;
    }
}
