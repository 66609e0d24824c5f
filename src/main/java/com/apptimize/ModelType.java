package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type a bound variable has in the model (the JSON of the visual config): its name and the Java class
 * of its values ({@code Number}, {@code Boolean}, {@code JSONObject}, ...).
 */
public class ModelType<S> {
    /**
     * The keys of the object that toJson writes.
     */
    static final String KEY_NAME = "name";
    static final String KEY_TYPE = "type";
    static final String KEY_VALUE = "value";

    private final String name;
    private final Class<S> modelClass;

    public ModelType(String name, Class<S> modelClass) {
        this.name = name;
        this.modelClass = modelClass;
    }

    public Class<S> getModelClass() {
        return modelClass;
    }

    /** The property as described to the visual editor: its name, this type and its value. */
    public JSONObject toJson(String name, S value) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_NAME, name);
        json.put(KEY_TYPE, this.name);
        json.put(KEY_VALUE, value);
        return json;
    }

    @Override
    public String toString() {
        // Prints the type's name, not the model class.
        return name;
    }
}
