/*
 * A request record built from a QueryBuilder. The constructor takes snapshots of the builder's ids
 * and entries. writeFields then adds the ids as a JSON array and adds the qualifying entries as a
 * second array. createBuilder starts from a SimpleQueryBuilder with the default client context.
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

class QueryRequest
extends BaseRecord {
    private static final String arrayKey;
    private final List<IdEntry> entries;
    private final Set<Long> ids;

    static {
        arrayKey = decode("");
    }

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String decode(String string) {
        char[] chars = string.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 62;
                    break;
                case 2:
                    key = 45;
                    break;
                case 3:
                    key = 69;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static QueryBuilder<?> createBuilder() {
        return new SimpleQueryBuilder(ClientContext.DEFAULT);
    }

    protected QueryRequest(QueryBuilder<?> queryBuilder) {
        super(queryBuilder);
        // Copying means later changes to the builder do not affect this request, and the HashSet
        // drops duplicate ids.
        this.ids = Collections.unmodifiableSet(new HashSet<Long>(queryBuilder.getIds()));
        this.entries = new ArrayList<IdEntry>(queryBuilder.getRecords());
    }

    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        int n = BaseRecord.flag;
        json.put("", new JSONArray(this.ids));
        JSONArray entriesJson = new JSONArray();
        for (IdEntry idEntry : this.entries) {
            // Entries whose key or value is -1 are left out; for example (5, -1) is skipped while
            // (5, 7) is written.
            if (idEntry.getKey() != -1L && idEntry.getValue() != -1L) {
                entriesJson.put(idEntry.toJson());
            }
            if (n != 0) break;
        }
        // When no entry qualifies, the key is omitted entirely instead of being written with an
        // empty array.
        if (entriesJson.length() > 0) {
            json.put(arrayKey, entriesJson);
        }
    }
}
