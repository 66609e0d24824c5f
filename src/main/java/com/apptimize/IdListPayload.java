/*
 * Serializes an ID-list record. The constructor snapshots the count, the IDs and the filter
 * entries from a ListSource, and writeFields puts them into the JSON object it is given. The entry
 * array is filtered and left out when nothing survives.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class IdListPayload extends BaseRecord {

    private final Set<Long> ids;

    private final int maxCount;
    private final List<IdEntry> entries;
    private static final String arrayKey;

    static {
        // Decodes the obfuscated key string
        final char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 6;
                    break;
                case 1:
                    key = 95;
                    break;
                case 2:
                    key = 23;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 70;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        arrayKey = new String(chars).intern();
    }

    public static ListSource<?> create() {
        return new ListSourceImpl(ClientContext.ID_LIST);
    }

    protected IdListPayload(ListSource<?> source) {
        super(source);
        maxCount = source.getCount();
        // Copied into a HashSet, so duplicate IDs collapse and the JSON array follows hash
        // iteration order, not the source order.
        ids = Collections.unmodifiableSet(new HashSet<>(source.getIds()));
        entries = new ArrayList<>(source.getFilters());
    }

    @Override
    protected void writeFields(final JSONObject json) throws JSONException {
        json.put("", this.maxCount);
        json.put("", new JSONArray(this.ids));
        {
            final JSONArray arr = new JSONArray();
            for (final IdEntry entry : entries) {
                // Skips entries whose key or id is -1; e.g. an entry with key 5 and id 9 is
                // written, one with key -1 and id 3 is not.
                if (entry.getKey() != -1L && entry.getId() != -1L) {
                    arr.put(entry.toJson());
                }
            }
            // The entry array is omitted entirely rather than written as an empty array.
            if (arr.length() > 0) {
                json.put(arrayKey, arr);
            }
        }
    }
}
