package com.apptimize;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads an attribute as it is (string, number, boolean); a collection becomes a set of strings.
 * A dotted-number value ("1.2.3") is compared as a version.
 */
class LiteralValueSource extends BaseFilter2 {
    /**
     * Needs at least one dot, and the whole string must match: "1.2.3" and "10.0" qualify, "1",
     * "1." and "1.2a" do not.
     */
    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)+");

    LiteralValueSource(String key) {
        super(key);
    }

    @Override
    public Object getValue(EvalContext context) {
        Object value = context.getAttribute(key);
        // A collection becomes a new set of strings. Items whose text is equal collapse, so [1,
        // "1"] gives one element, and a null item stays null.
        if (value instanceof Collection) {
            Set<String> set = new HashSet<String>();
            for (Object item : (Collection<?>) value) {
                set.add(item == null ? null : item.toString());
            }
            return set;
        }
        return value;
    }

    @Override
    public boolean compareAsVersion(EvalContext context) {
        Object value = context.getAttribute(key);
        // Only a String can be compared as a version; a Number such as 1.2 never is.
        return value instanceof String && VERSION.matcher((String) value).matches();
    }

    @Override
    public void writeJson(JSONObject json) throws JSONException {
        json.put(Condition.sourceKey(LiteralValueSource.class), key);
    }
}
