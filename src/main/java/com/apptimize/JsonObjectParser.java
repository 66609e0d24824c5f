/*
 * Parses a string into a JSONObject; malformed input throws JSONException to the caller.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonObjectParser implements Parser<JSONObject> {
    @Override
    public JSONObject parse(String input) throws JSONException {
        return new JSONObject(input);
    }
}
