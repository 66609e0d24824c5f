/*
 * JsonValue that adds a string, which fromJson reads as a required field.
 */
package com.apptimize;

public class TextValue extends JsonValue {
    private final String text;

    public String getText() {
        return text;
    }

    public TextValue(long timestamp, double value, String text) {
        super(timestamp, value);
        this.text = text;
    }

}
