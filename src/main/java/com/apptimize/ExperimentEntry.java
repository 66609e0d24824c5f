package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A result entry of the configuration (remote-config entry, filter or provider result): the JSON object
 * the server sent, kept as it is. Two entries are equal when their JSON texts are equal.
 */
public class ExperimentEntry {
    private final String json;

    private ExperimentEntry(JSONObject json) {
        // Kept as text: the entry cannot change afterwards, and each toJson() parses a new object
        // that callers may alter freely.
        this.json = json.toString();
    }

    public static ExperimentEntry fromJson(JSONObject json) {
        return new ExperimentEntry(json);
    }

    public static List<ExperimentEntry> listFromJson(JSONArray array) throws JSONException {
        List<ExperimentEntry> result = new ArrayList<ExperimentEntry>();
        for (int i = 0; i < array.length(); i++) {
            // An element that is not a JSON object throws, and the whole list fails.
            result.add(fromJson(array.getJSONObject(i)));
        }
        return result;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject(json);
    }

    @Override
    public boolean equals(Object other) {
        // Compared as text, not as parsed JSON, so the text of each member counts as it was
        // written.
        return other instanceof ExperimentEntry && json.equals(((ExperimentEntry) other).json);
    }

    @Override
    public int hashCode() {
        return json.hashCode();
    }

    @Override
    public String toString() {
        return json;
    }
}
