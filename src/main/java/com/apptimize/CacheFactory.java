package com.apptimize;

import org.json.JSONArray;

/**
 * Model type of a list (JSON array) whose elements have the given model type.
 */
public class CacheFactory extends ModelType<JSONArray> {
    public CacheFactory(ModelType<?> elementType) {
        // The name wraps the element type's string form in list<...>.
        super("list<" + elementType + ">", JSONArray.class);
    }
}
