package com.apptimize;

/**
 * Contract for turning a string into a value that may throw a JSON exception.
 */
public interface Parser<T> {
    T parse(String value) throws org.json.JSONException;
}
