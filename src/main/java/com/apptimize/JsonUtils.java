package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversions between org.json values and plain Java maps, lists and values.
 */
public final class JsonUtils {
    private JsonUtils() {
    }

    /**
     * A JSON value as a plain Java value: objects become maps, arrays become lists, JSON null becomes null.
     */
    public static Object toJava(Object value) {
        // Java null and JSONObject.NULL both become null. A JSON null entry stays in the map as a
        // key with a null value.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            // Recursive: nested objects and arrays are converted all the way down, one stack frame
            // per level.
            Map<String, Object> map = new HashMap<String, Object>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, toJava(object.opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.opt(i)));
            }
            return list;
        }
        // Strings, numbers and booleans pass through unchanged.
        return value;
    }

    /**
     * The entries of a JSON object as a map of plain Java values.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        // Unlike toList, a null object is an error rather than an empty result.
        if (object == null) {
            throw new JSONException("null object");
        }
        return (Map<String, Object>) toJava(object);
    }

    /**
     * The elements of a JSON array as a list of plain Java values.
     */
    @SuppressWarnings("unchecked")
    public static List<Object> toList(JSONArray array) {
        // A null array gives a new empty list.
        return array == null ? new ArrayList<Object>() : (List<Object>) toJava(array);
    }

    /**
     * Reads the object stored under {@code key} as a map whose values all have the given type
     * (numbers are converted to the wanted number type).
     */
    public static <V> Map<String, V> readMap(String key, JSONObject json, Class<V> valueClass) throws JSONException {
        // Throws when the key is missing or is not an object. A JSON null value inside it is kept
        // as null.
        JSONObject object = json.getJSONObject(key);
        Map<String, V> result = new HashMap<String, V>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            Object value = toJava(object.get(name));
            result.put(name, cast(value, valueClass, name));
        }
        return result;
    }

    /**
     * Compares two values, JSON or plain, numbers by value.
     */
    public static boolean valuesEqual(Object first, Object second) throws JSONException {
        // Both sides are converted first, so JSON and plain forms are compared in one
        // representation.
        return ErrorUtils.valuesEqual(toJava(first), toJava(second));
    }

    private static <V> V cast(Object value, Class<V> valueClass, String name) throws JSONException {
        // Null is accepted for any value class, since casting null always succeeds.
        if (value == null || valueClass.isInstance(value)) {
            return valueClass.cast(value);
        }
        // Numbers are narrowed or widened to the wanted type. For example, 3.7 read as Integer
        // gives 3, and a long beyond int range wraps.
        if (value instanceof Number) {
            Number number = (Number) value;
            if (valueClass == Long.class) {
                return valueClass.cast(number.longValue());
            }
            if (valueClass == Integer.class) {
                return valueClass.cast(number.intValue());
            }
            if (valueClass == Double.class) {
                return valueClass.cast(number.doubleValue());
            }
            if (valueClass == Float.class) {
                return valueClass.cast(number.floatValue());
            }
        }
        // Any other mismatch, such as a string read as Long, fails and names the entry.
        throw new JSONException("Value of " + name + " is not a " + valueClass.getSimpleName());
    }
}
