/*
 * Adds a text string to a timestamped numeric value; the text is stored as given, null included.
 */
package com.apptimize;

public class OptionalTextValue extends JsonValue {
    private final String text;

    public String getText() {
        return text;
    }

    public OptionalTextValue(long timestamp, double value, String text) {
        super(timestamp, value);
        this.text = text;
    }

}
