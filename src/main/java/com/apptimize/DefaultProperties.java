/*
 * Builds a JSON object that starts with three integer entries, 0, 4 and 8, under keys taken from a
 * static table. The table is decoded once, when the class loads. A JSONException while filling the
 * object is logged as a warning instead of being thrown, so the object keeps whatever entries were
 * put before the failure.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class DefaultProperties
extends JSONObject {
    private static final String[] KEYS;

    static {
        KEYS = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode("")
        };
    }

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String decode(String string) {
        // Each character is combined with the key for its position modulo five; for example index
        // 7 gives 7 % 5 = 2 and so key 65.
        char[] chars = string.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 68;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 65;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the canonical instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }

    DefaultProperties() {
        try {
            this.put(KEYS[1], 0);
            this.put(KEYS[3], 4);
            this.put(KEYS[2], 8);
        }
        catch (JSONException e) {
            // KEYS[0] is never used as a key in this class; it only serves as the warning message
            // here.
            ApptimizeLog.warningTaggedThrowable(Constants.LOG_TAG, KEYS[0], e);
        }
    }
}
