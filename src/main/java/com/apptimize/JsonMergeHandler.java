/*
 * Merges a JSON object, passed as the first call argument, into the owner's default-scope
 * attributes without overwriting keys already there. The object is turned into a map of strings
 * and checked against the attributes present when the merge starts. Only the missing keys are
 * written. A JSONException from the conversion or from a write is logged and ends the merge.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class JsonMergeHandler extends MethodListener {
    final AttributeManager owner;

    private static final String errorMessage;

    static {
        // The error message is built by XORing each character with a key that cycles over five
        // values by position.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 87;
                    break;
                case 1:
                    key = 21;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 94;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        errorMessage = new String(chars).intern();
    }

    JsonMergeHandler(AttributeManager owner) {
        this.owner = owner;
    }

    @Override
    public void invoke(Method method, Object proxy, Object[] args) {
        // The state is sampled once; any non-zero value stops the merge after the first entry has
        // been examined.
        int state = AttributeManager.state;
        // Expects args[0] to be a JSONObject; a shorter array or another type throws here, before
        // the try block.
        JSONObject originalObj = (JSONObject) args[0];

        try {
            Map<String, String> originalMap = ErrorUtils.toTypedMap(JsonUtils.toMap(originalObj), String.class);

            // Existing keys always win: with current {a:1} and incoming {a:2, b:3}, only b is
            // added.
            Map<String, ?> current = this.owner.attributes.getAll(AttributeScope.DEFAULT);

            // Only add entries that are not already present.
            for (Map.Entry<String, ?> entry : originalMap.entrySet()) {
                try {
                    if (!current.containsKey(entry.getKey())) {
                        this.owner.attributes.put(AttributeScope.DEFAULT, entry.getKey(), entry.getValue());
                    }
                } catch (JSONException e) {
                    throw e;
                }
                if (state != 0) {
                    break;
                }
            }
        } catch (JSONException e) {
            ApptimizeLog.errorThrowable(AttributeManager.TAG, errorMessage, e);
        }
    }
}
