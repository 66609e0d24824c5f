/*
 * JsonValue that adds a nullable Double, built by fromJson for its numeric type.
 */
package com.apptimize;

public class NumberValue extends JsonValue {
    private final Double number;

    public Double getNumber() {
        return number;
    }

    public NumberValue(long timestamp, double value, Double number) {
        super(timestamp, value);
        this.number = number;
    }

}
