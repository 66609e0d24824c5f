/*
 * Builds an immutable value from a JSON object: a list of ExperimentEntry items plus two strings,
 * name and key. The constructor is private, so fromJson is the only way to create one. A missing
 * or mistyped field makes getJSONArray or getString throw JSONException before construction, so a
 * partial object is never returned.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable holder built from a JSON object: a list of entries and two string fields.
 */
public class RemoteConfig {

    /**
     * Three JSON field names read by fromJson, filled once by the static initializer.
     */
    private static final String[] strings;

    // Decodes the XOR-obfuscated string table.
    static {
        String[] local = new String[3];
        String key = "";
        int idx = -1;
        xor:
        while (true) {
            char[] value = key.toCharArray();
            int valueLength = value.length;
            int i = 0;
        j1:
            while (i < valueLength) {
                char c = value[i];
                char k;
                switch (i % 5) {
                    case 0:
                        k = 'P';
                        break;
                    case 1:
                        k = 'V';
                        break;
                    case 2:
                        k = 'd';
                        break;
                    case 3:
                        k = '`';
                        break;
                    default:
                        k = '#';
                }
                value[i] = (char) (c ^ k);
                ++i;
                if (i < valueLength) {
                    continue j1;
                } else {
                    break;
                }
            }
            String v = new String(value).intern();
            // Slots are filled in the order 0, 1, 2: the first pass goes to default, idx 1 fills
            // slot 1, and idx 0 fills slot 2 and publishes the table.
            switch (idx) {
                case 0:
                    local[2] = v;
                    strings = local;
                    break xor;
                case 1:
                    local[1] = v;
                    key = "";
                    idx = 0;
                    continue xor;
                default:
                    local[0] = v;
                    key = "";
                    idx = 1;
                    continue xor;
            }
        }
    }

    /**
     * Unmodifiable view over the list built by ExperimentEntry.listFromJson; callers cannot add or
     * remove entries through it.
     */
    public final List<ExperimentEntry> entries;

    public final String name;
    public final String key;

    private RemoteConfig(List<ExperimentEntry> experiments, String name, String key) {
        this.entries = Collections.unmodifiableList(experiments);
        this.name = name;
        this.key = key;
    }

    /**
     * Slot 2 names the entries array, slot 1 the name and slot 0 the key. The debug flag is read
     * before parsing, and CallCounter.count is raised only after a successful parse;
     * PropertyRegistry.register reads that count when it registers bindings.
     */
    public static RemoteConfig fromJson(JSONObject object) throws JSONException {
        boolean debug = DebugConfig.enabled;
        RemoteConfig result = new RemoteConfig(ExperimentEntry.listFromJson(object.getJSONArray(strings[2])),
                object.getString(strings[1]), object.getString(strings[0]));
        if (debug) {
            ++CallCounter.count;
        }
        return result;
    }
}
