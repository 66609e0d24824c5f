/*
 * Tracks two maps from long id to long timestamp, values and pending, and moves them to and from
 * JSON. In JSON each map is stored as an object whose keys are the ids written as decimal strings.
 * updateIds reconciles both maps with a new set of ids: known ids keep their stored timestamp, new
 * ids get the given one, and pending entries survive only for ids still in the set. addIfAbsent
 * records an id as pending without overwriting an earlier timestamp. Every instance method is
 * synchronized on the object.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LongMapState {
    private static final String[] STRINGS;
    /**
     * A HashMap owned by this object; callers only ever see it through an unmodifiable view.
     */
    private Map<Long, Long> pending;
    /**
     * Always holds an unmodifiable map that is replaced rather than changed, which lets getValues
     * return it directly.
     */
    private Map<Long, Long> values;

    static {
        STRINGS = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
        };
    }

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String decode(String string) {
        char[] chars = string.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 127;
                    break;
                case 2:
                    key = 56;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 124;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    LongMapState() {
        this.values = Collections.EMPTY_MAP;
        this.pending = new HashMap<Long, Long>();
    }

    private LongMapState(Map<Long, Long> values, Map<Long, Long> pending) {
        // Both maps are copied, so later changes to the caller's maps do not reach this state.
        this.values = Collections.unmodifiableMap(new HashMap<Long, Long>(values));
        this.pending = new HashMap<Long, Long>(pending);
    }

    static LongMapState fromJson(JSONObject json) {
        try {
        // Reads values from STRINGS[1] and pending from STRINGS[0]; toJson writes them under
        // STRINGS[4] and STRINGS[3].
        return new LongMapState(LongMapState.parseLongMap(STRINGS[1], json), LongMapState.parseLongMap(STRINGS[0], json));
        } catch (JSONException e) {
            // The checked JSONException, including one raised for a non-numeric id, reaches the
            // caller unchanged even though fromJson declares no throws clause.
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads the object under key with Long values and parses each string key, so {"42": 1000}
     * becomes {42: 1000}; a key such as "abc" raises a JSONException built from STRINGS[2] and
     * that key.
     */
    private static Map<Long, Long> parseLongMap(String key, JSONObject json) throws JSONException {
        int n = BaseRecord.flag;
        Map stored = JsonUtils.readMap(key, json, Long.class);
        HashMap result = new HashMap();
        Iterator iterator = stored.entrySet().iterator();
        do {
            if (!iterator.hasNext()) return result;
            Map.Entry entry = (Map.Entry)iterator.next();
            String id = (String)entry.getKey();
            try {
                result.put(Long.parseLong(id), entry.getValue());
            }
            catch (NumberFormatException numberFormatException) {
                throw new JSONException(STRINGS[2] + id);
            }
        } while (n == 0);
        return result;
    }

    synchronized JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
        json.put(STRINGS[4], this.mapToJson(this.values));
        json.put(STRINGS[3], this.mapToJson(this.pending));
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
        return json;
    }

    private synchronized JSONObject mapToJson(Map<Long, Long> map) {
        int n = BaseRecord.flag;
        HashMap<String, Long> byKey = new HashMap<String, Long>();
        Iterator<Map.Entry<Long, Long>> iterator = map.entrySet().iterator();
        do {
            if (!iterator.hasNext()) break;
            Map.Entry<Long, Long> entry = iterator.next();
            // String.valueOf(42L) gives "42", the form parseLongMap reads back.
            byKey.put(String.valueOf(entry.getKey()), entry.getValue());
        } while (n == 0);
        return new JSONObject(byKey);
    }

    /**
     * Example: values {1: 100, 2: 200}, pending {2: 150}, ids {2, 3} and timestamp 500 give values
     * {2: 200, 3: 500} and pending {2: 150}, and return true. A null set empties both maps.
     */
    synchronized boolean updateIds(Set<Long> ids, long timestamp) {
        int n = BaseRecord.flag;
        HashMap newValues = new HashMap();
        HashMap newPending = new HashMap();
        if (ids != null) {
            for (Long id : ids) {
                if (this.values.containsKey(id)) {
                    newValues.put(id, this.values.get(id));
                    if (n != 0) {
                        newValues.put(id, timestamp);
                    }
                } else {
                    newValues.put(id, timestamp);
                }
                if (this.pending.containsKey(id)) {
                    newPending.put(id, this.pending.get(id));
                }
                if (n != 0) break;
            }
        }
        boolean changed = false;
        // The new maps are stored only when their contents differ, so the return value is true
        // exactly when either map changed.
        if (!this.values.equals(newValues)) {
            this.values = Collections.unmodifiableMap(newValues);
            changed = true;
        }
        if (!this.pending.equals(newPending)) {
            this.pending = newPending;
            changed = true;
        }
        return changed;
    }

    synchronized boolean addIfAbsent(long id, long l2, long timestamp) {
        try {
            // An existing pending timestamp is kept as it is; the return value tells whether the
            // id was newly added.
            if (!this.pending.containsKey(id)) {
                this.pending.put(id, timestamp);
                return true;
            }
            return false;
        }
        catch (NumberFormatException numberFormatException) {
            throw numberFormatException;
        }
    }

    synchronized boolean isPending(long id) {
        return this.pending.containsKey(id);
    }

    synchronized Map<Long, Long> getValues() {
        // Returns the live unmodifiable map; a later updateIds swaps the field, so a map returned
        // earlier keeps its old contents.
        return this.values;
    }

    synchronized Map<Long, Long> getPending() {
        // The view is read-only but live: it reflects later addIfAbsent calls until updateIds
        // replaces the underlying map.
        return Collections.unmodifiableMap(this.pending);
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable throwable) throws T {
        // At call sites T is inferred as RuntimeException, so the unchecked cast lets the original
        // checked exception be thrown as it is; the declared return value is never produced and
        // exists only so callers can write throw sneakyThrow(e).
        throw (T) throwable;
    }

}
