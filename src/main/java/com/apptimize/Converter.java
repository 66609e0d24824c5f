package com.apptimize;

import org.json.JSONException;

/**
 * Two-way conversion between a model (JSON side) value of type S and a view (value side) value of type T.
 */
public interface Converter<S, T> {
    S toModel(T value);

    /**
     * Only this direction may throw JSONException.
     */
    T toView(S value) throws JSONException;

    Class<S> getModelClass();

    Class<T> getValueClass();
}
