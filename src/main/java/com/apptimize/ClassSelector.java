/*
 * Reads and writes view selectors as JSON and gives them value equality, with equals and hashCode
 * built from the same three fields so that they agree. className is assumed non-null, because
 * equals, hashCode and toString all use it without a check.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Selects a view (or a tree root) by its class name, its name and its index among its siblings (or null
 * when the index does not matter). Two selectors are equal when the three parts are.
 */
public class ClassSelector {
    static final String KEY_CLASS = "class";
    static final String KEY_NAME = "name";
    static final String KEY_INDEX = "index";

    private final String className;
    private final Integer index;
    private final String name;

    public ClassSelector(Class cls, Integer index, String name) {
        this(cls.getName(), index, name);
    }

    ClassSelector(String className, Integer index, String name) {
        this.className = className;
        this.index = index;
        this.name = name;
    }

    static ClassSelector fromJson(JSONObject json) throws JSONException {
        // isNull is true both for a missing "index" key and for an explicit JSON null, so either
        // case gives a null index. A value that is not a number makes getInt throw.
        Integer index = json.isNull(KEY_INDEX) ? null : Integer.valueOf(json.getInt(KEY_INDEX));
        // A missing "class" throws, and a missing "name" becomes "" instead of null. A parsed
        // selector with no name is therefore not equal to one built with a null name.
        return new ClassSelector(json.getString(KEY_CLASS), index, json.optString(KEY_NAME, ""));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_CLASS, className);
        // org.json's put with a null value removes the key, so a null name is left out and comes
        // back as "" after fromJson.
        json.put(KEY_NAME, name);
        // A null index is written as JSONObject.NULL so that the key stays present and isNull
        // reads it back as null.
        json.put(KEY_INDEX, index == null ? JSONObject.NULL : index);
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ClassSelector)) {
            return false;
        }
        ClassSelector other = (ClassSelector) o;
        return className.equals(other.className)
                && (index == null ? other.index == null : index.equals(other.index))
                && (name == null ? other.name == null : name.equals(other.name));
    }

    @Override
    public int hashCode() {
        int h = className.hashCode();
        h = 31 * h + (index == null ? 0 : index.hashCode());
        h = 31 * h + (name == null ? 0 : name.hashCode());
        return h;
    }

    @Override
    public String toString() {
        // Example: class android.widget.Button, name "ok" and index 2 give
        // "android.widget.Button#ok[2]". An empty or null name and a null index are left out.
        return className + (name == null || name.isEmpty() ? "" : "#" + name) + (index == null ? "" : "[" + index + "]");
    }
}
