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
    private Map<Long, Long> pending;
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

    private LongMapState(Map<Long, Long> map, Map<Long, Long> map2) {
        this.values = Collections.unmodifiableMap(new HashMap<Long, Long>(map));
        this.pending = new HashMap<Long, Long>(map2);
    }

    static LongMapState fromJson(JSONObject jSONObject) {
        try {
        return new LongMapState(LongMapState.parseLongMap(STRINGS[1], jSONObject), LongMapState.parseLongMap(STRINGS[0], jSONObject));
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    private static Map<Long, Long> parseLongMap(String string, JSONObject jSONObject) throws JSONException {
        int n = BaseRecord.flag;
        Map map = JsonUtils.readMap(string, jSONObject, Long.class);
        HashMap hashMap = new HashMap();
        Iterator iterator = map.entrySet().iterator();
        do {
            if (!iterator.hasNext()) return hashMap;
            Map.Entry entry = (Map.Entry)iterator.next();
            String string2 = (String)entry.getKey();
            try {
                hashMap.put(Long.parseLong(string2), entry.getValue());
            }
            catch (NumberFormatException numberFormatException) {
                throw new JSONException(STRINGS[2] + string2);
            }
        } while (n == 0);
        return hashMap;
    }

    synchronized JSONObject toJson() {
        JSONObject jSONObject = new JSONObject();
        try {
        jSONObject.put(STRINGS[4], this.mapToJson(this.values));
        jSONObject.put(STRINGS[3], this.mapToJson(this.pending));
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
        return jSONObject;
    }

    private synchronized JSONObject mapToJson(Map<Long, Long> map) {
        int n = BaseRecord.flag;
        HashMap<String, Long> hashMap = new HashMap<String, Long>();
        Iterator<Map.Entry<Long, Long>> iterator = map.entrySet().iterator();
        do {
            if (!iterator.hasNext()) break;
            Map.Entry<Long, Long> entry = iterator.next();
            hashMap.put(String.valueOf(entry.getKey()), entry.getValue());
        } while (n == 0);
        return new JSONObject(hashMap);
    }

    synchronized boolean updateIds(Set<Long> ids, long l) {
        int n = BaseRecord.flag;
        HashMap hashMap = new HashMap();
        HashMap hashMap2 = new HashMap();
        if (ids != null) {
            for (Long l2 : ids) {
                if (this.values.containsKey(l2)) {
                    hashMap.put(l2, this.values.get(l2));
                    if (n != 0) {
                        hashMap.put(l2, l);
                    }
                } else {
                    hashMap.put(l2, l);
                }
                if (this.pending.containsKey(l2)) {
                    hashMap2.put(l2, this.pending.get(l2));
                }
                if (n != 0) break;
            }
        }
        boolean changed = false;
        if (!this.values.equals(hashMap)) {
            this.values = Collections.unmodifiableMap(hashMap);
            changed = true;
        }
        if (!this.pending.equals(hashMap2)) {
            this.pending = hashMap2;
            changed = true;
        }
        return changed;
    }

    synchronized boolean addIfAbsent(long l, long l2, long l3) {
        try {
            if (!this.pending.containsKey(l)) {
                this.pending.put(l, l3);
                return true;
            }
            return false;
        }
        catch (NumberFormatException numberFormatException) {
            throw numberFormatException;
        }
    }

    synchronized boolean isPending(long l) {
        return this.pending.containsKey(l);
    }

    synchronized Map<Long, Long> getValues() {
        return this.values;
    }

    synchronized Map<Long, Long> getPending() {
        return Collections.unmodifiableMap(this.pending);
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }

}
