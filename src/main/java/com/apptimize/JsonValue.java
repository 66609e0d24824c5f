/*
 * Base for timestamped values parsed from JSON, each also holding a double value, plus the factory
 * that builds the matching subclass. fromJson reads the type unless the caller passes one, then
 * the required timestamp and value. It compares the type with a table of strings to choose a
 * TextValue, OptionalTextValue, IntegerValue, NumberValue or ListValue. The table is built once in
 * the static initializer by XORing each encoded entry with a repeating key.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonValue {

    static public int depth = 0;

    public long getTimestamp() {
        return timestamp;
    }

    private final long timestamp;
    private final double value;

    JsonValue(long timestamp, double value) {
        this.timestamp = timestamp;
        this.value = value;
    }

    public static JsonValue fromJson(JSONObject json, String type) throws JSONException {
        int savedDepth = depth;
        if (type == null) {
            // getString throws JSONException when the key is missing, so a null type requires the
            // JSON to carry one.
            type = json.getString(strings[9]);
        }
        long timestamp = json.getLong(strings[16]);
        double value = json.getDouble(strings[8]);

        if (strings[13].equals(type)) {
            return new TextValue(timestamp, value, json.getString(strings[12]));
        } else if (strings[3].equals(type)) {
            String text = null;
            // isNull is true for an absent key as well as for JSON null, so either case leaves the
            // optional field null.
            if (!json.isNull(strings[4])) {
                text = json.getString(strings[14]);
            }
            return new OptionalTextValue(timestamp, value, text);
        } else if (strings[11].equals(type)) {
            Integer integer = null;
            if (!json.isNull(strings[10])) {
                integer = json.getInt(strings[15]);
            }
            return new IntegerValue(timestamp, value, integer);
        } else if (strings[6].equals(type)) {
            Double number = null;
            if (!json.isNull(strings[5])) {
                number = json.getDouble(strings[2]);
            }
            return new NumberValue(timestamp, value, number);
        } else if (strings[7].equals(type)) {
            // optJSONArray yields null for a missing or non-array entry, which is replaced by an
            // empty array.
            JSONArray items = json.optJSONArray(strings[0]);
            final ListValue listValue = new ListValue(timestamp, value,
                    DebugConfig.fromJsonArray(items == null ? new JSONArray() : items));
            if (savedDepth != 0) {
                CallCounter.count++;
            }
            return listValue;
        } else {
            // An unrecognised type ends parsing with a JSONException.
            throw new JSONException(strings[1]);
        }
    }

    private static final String[] strings;

    static {
        // each string is XOR-encoded with a repeating five-value key
        final String[] encoded = {
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
        };
        final int[] key = { 17, 21, 113, 74, 45 };

        final String[] decoded = new String[17];
        for (int i = 0; i < 17; i++) {
            char[] buf = encoded[i].toCharArray();
            for (int pos = 0; pos < buf.length; pos++) {
                // Position pos uses key[pos % 5], so positions 0 and 5 both use key[0].
                buf[pos] = (char) (buf[pos] ^ key[pos % key.length]);
            }
            decoded[i] = new String(buf).intern();
        }
        strings = decoded;
    }
}
