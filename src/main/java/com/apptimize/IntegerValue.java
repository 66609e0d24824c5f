/*
 * A JsonValue that also carries an Integer, stored as given and possibly null.
 */
package com.apptimize;

public class IntegerValue extends JsonValue {
    private final Integer integer;

    public Integer getInteger() {
        return integer;
    }

    public IntegerValue(long timestamp, double value, Integer integer) {
        super(timestamp, value);
        this.integer = integer;
    }

}
